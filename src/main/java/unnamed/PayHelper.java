/*
 * Sends payment orders to the Alipay and WeChat SDKs and maps each SDK's outcome to one shared set
 * of strings: pay_success, PAY_FAIL, pay_cancel and pay_other. Alipay runs through PayTask, and
 * its result map is translated before returning. For WeChat, a JSON order is parsed into a
 * PayOrder and sent as a PayReq after checks on the order and the client. The WeChat outcome is
 * translated separately from a BaseResp the caller passes to getWechatPayResult.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayHelper {

    public static String payWithAlipay(Activity activity, String orderInfo) {
        PayTask alipay = new PayTask(activity);
        // payV2 returns only when the payment flow finishes, so this method blocks its caller for
        // that whole time.
        Map<String, String> result = alipay.payV2(orderInfo, true);
        return getAlipayPayResult(result);
    }

    /**
     * Malformed JSON makes parsePayOrder return null, which payWithWechat reports with a toast.
     */
    public static void payWithWechatJson(Context context, String orderJson) {
        PayOrder order = parsePayOrder(orderJson);
        payWithWechat(context, order);
    }

    public static void payWithWechat(Context context, PayOrder order) {
        // Each failed precondition shows a long toast and returns before any request is sent.
        if (order == null) {
            Toast.makeText(context, "数据错误请重试", Toast.LENGTH_LONG).show();
            return;
        }
        if (!isWechatAvailable(context, order.getAppId())) {
            Toast.makeText(context, "请安装微信", Toast.LENGTH_LONG).show();
            return;
        }

        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, order.getAppId());
        PayReq request = new PayReq();
        // The app id is registered with the SDK before sendReq is called.
        msgApi.registerApp(order.getAppId());

        request.appId = order.getAppId();
        request.partnerId = order.getPartnerId();
        request.prepayId = order.getPrepayId();
        request.packageValue = order.getPackageValue();
        request.nonceStr = order.getNonceStr();
        // The long is sent in decimal text, so 1700000000 becomes "1700000000"; a missing
        // timestamp sends "0".
        request.timeStamp = String.valueOf(order.getTimeStamp());
        request.sign = order.getSign();

        msgApi.sendReq(request);
    }

    public static boolean isWechatAvailable(Context context, String wechatAppId) {
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, wechatAppId);
        return msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI();
    }

    /**
     * Only response type 5 is mapped by errCode. For example, a type 5 response with errCode -2
     * gives pay_cancel, while any other response type gives pay_other.
     */
    public static String getWechatPayResult(BaseResp resp) {
        // 5 为微信支付的响应类型
        if (resp.getType() == 5) {
            if (resp.errCode == 0) {
                return "pay_success";
            } else if (resp.errCode == -1) {
                return "PAY_FAIL";
            } else if (resp.errCode == -2) {
                return "pay_cancel";
            } else {
                return "pay_other";
            }
        } else {
            return "pay_other";
        }
    }

    private static String getAlipayPayResult(Map<String, String> result) {
        // TextUtils.equals accepts null, so a missing resultStatus falls through to pay_other
        // instead of throwing.
        if (TextUtils.equals("9000", result.get("resultStatus"))) {
            return "pay_success";
        } else if (TextUtils.equals("4000", result.get("resultStatus"))) {
            return "PAY_FAIL";
        } else if (TextUtils.equals("6001", result.get("resultStatus"))) {
            return "pay_cancel";
        } else {
            return "pay_other";
        }
    }

    /**
     * optString gives "" and optLong gives 0 for absent keys, so missing fields still produce an
     * order. Only JSON that fails to parse makes this return null.
     */
    private static PayOrder parsePayOrder(String orderJson) {
        try {
            PayOrder order = new PayOrder();
            JSONObject jsonObject = new JSONObject(orderJson);
            String partnerId = jsonObject.optString("partnerid");
            String packageValue = jsonObject.optString("package");
            String nonceStr = jsonObject.optString("noncestr");
            String sign = jsonObject.optString("sign");
            String prepayId = jsonObject.optString("prepayid");
            String appId = jsonObject.optString("appid");
            long timeStamp = jsonObject.optLong("timestamp");


            order.setAppId(appId);
            order.setPrepayId(prepayId);
            order.setNonceStr(nonceStr);
            order.setPartnerId(partnerId);
            order.setSign(sign);
            order.setTimeStamp(timeStamp);
            order.setPackageValue(packageValue);


            return order;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
