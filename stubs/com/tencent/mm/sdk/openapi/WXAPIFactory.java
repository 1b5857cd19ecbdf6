// Stand-in for the WeChat SDK's WXAPIFactory: there is no WeChat here, so the stand-in answers each request as a user who backs out would: sign-in and share cancelled, payment not paid (a test may set the payment answer with setPayAnswer).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {
    private static final String EXTRA_TYPE = "standin_wx_type";
    private static final String EXTRA_ERR_CODE = "standin_wx_err_code";
    private static final String EXTRA_TRANSACTION = "standin_wx_transaction";
    private static final String EXTRA_STATE = "standin_wx_state";

    private static int payAnswer = BaseResp.ErrCode.ERR_USER_CANCEL;

    private WXAPIFactory() {
    }

    /** For tests: the errCode that later payments are answered with (ERR_USER_CANCEL until set). */
    public static void setPayAnswer(int errCode) {
        payAnswer = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored in this stub; in the SDK it makes the API check the signature of
     * the installed WeChat.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // Always true in this stub; the SDK's registerApp registers the app id with
                // WeChat.
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                // Always true in this stub; the SDK's version checks whether WeChat is installed
                // on the device.
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                // Always true in this stub, whereas the SDK checks the installed WeChat's
                // supported API level.
                return true;
            }

            /** Like WeChat, the answer comes back by starting the app's wxapi entry activity. */
            @Override
            public boolean sendReq(BaseReq req) {
                boolean pay = req.getType() == PayResp.TYPE;
                String packageName = context.getPackageName();
                Intent answer = new Intent();
                answer.setClassName(packageName, packageName + (pay ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity"));
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putExtra(EXTRA_TYPE, req.getType());
                answer.putExtra(EXTRA_ERR_CODE, pay ? payAnswer : BaseResp.ErrCode.ERR_USER_CANCEL);
                answer.putExtra(EXTRA_TRANSACTION, req.transaction);
                if (req instanceof SendAuth.Req) {
                    answer.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                }
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
                    return false;
                }
                BaseResp resp;
                switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
                    case SendAuth.TYPE:
                        SendAuth.Resp authResp = new SendAuth.Resp();
                        authResp.state = intent.getStringExtra(EXTRA_STATE);
                        resp = authResp;
                        break;
                    case SendMessageToWX.TYPE:
                        resp = new SendMessageToWX.Resp();
                        break;
                    case PayResp.TYPE:
                        resp = new PayResp();
                        break;
                    default:
                        return false;
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
