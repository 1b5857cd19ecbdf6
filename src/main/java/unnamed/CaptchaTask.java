/*
 * Runs background network jobs that report to a caller's Handler by message code. CaptchaTask
 * fetches a captcha through CaptchaManager. WeChatLoginTask and WeiBoLoginTask log in with a
 * third-party access token. Each login task posts the token, an app id and a client id with an
 * X-UA header made from device details, then branches on the response's errorCode. The captcha
 * result is sent from inside CaptchaManager's callback; each login task sends its result from the
 * thread that calls run.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalsalix.messenger.ApplicationC;

import java.util.HashMap;

import org.json.JSONObject;

public class CaptchaTask implements Runnable {

    private Handler handler;
    private String captchaKey;

    public CaptchaTask(Handler handler, String captchaKey) {
        this.handler = handler;
        this.captchaKey = captchaKey;
    }

    @Override
    public void run() {
        // A key is requested only when none was given or it is blank. The fetched key overwrites
        // the field, so running the same instance again skips this request.
        if (captchaKey == null || TextUtils.isEmpty(captchaKey.trim())) {
            try {
                String response = HttpUtils.postForm(ApiUrls.getInstance().getCaptchaUrl(), null);
                JSONObject jsonObj = new JSONObject(response);
                // If the request or parsing throws, the exception is only printed and captchaKey
                // keeps its old value; the captcha fetch below still runs.
                captchaKey = jsonObj.optString("captcha_key");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each run builds a fresh CaptchaManager that carries the key in captchaState.userId. On
        // success that same instance becomes the message's obj, so the receiver gets its state.
        final CaptchaManager captchaManager = new CaptchaManager();
        captchaManager.captchaState.userId = captchaKey;
        captchaManager.fetchCaptcha(new CaptchaManager.CaptchaCallback() {

            @Override
            public void onResult(boolean ok, String result, Object data) {
                // Success sends 5 with the manager; any failure sends 6 with no payload. The
                // callback's result and data arguments are not forwarded.
                Message msg = handler.obtainMessage();
                if (ok) {
                    msg.what = 5;
                    msg.obj = captchaManager;
                } else {
                    msg.what = 6;
                }
                handler.sendMessage(msg);
            }
        });

    }

    /**
     * Sends 8 with session fields when errorCode is 0 and 7 with the token data when it is 1.
     * Every other errorCode, a transport failure and any exception send 9.
     */
    public static class WeChatLoginTask implements Runnable {

        private Handler handler;
        private String accessToken;
        private String openId;

        public WeChatLoginTask(Handler handler, String accessToken, String openId) {
            this.handler = handler;
            this.accessToken = accessToken;
            this.openId = openId;
        }

        @Override
        public void run() {
            try {
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("accessToken", accessToken);
                p.put("openId", openId);
                p.put("appId", "YOUR_WECHAT_APP_ID");
                p.put("clientId", "Android");
                String device_id = DeviceInfo.readDeviceId(ApplicationC.appContext);
                // The package name is appended to the stored device id, so the id sent differs for
                // each app on the same device.
                String deviceid = device_id + ApplicationC.appContext.getPackageName();
                String devicetype = ViewUtils.getDeviceType(ApplicationC.appContext);
                String model = Build.MODEL;
                // For example, id "abc" + package "p", model "M" and type "t" give "abcp-*-M-*-t",
                // which is sent as the X-UA header.
                String value = String.format("%s-*-%s-*-%s", deviceid, model, devicetype);
                String response = HttpUtils.postFormWithField(
                        "https://sso.example/ng-sso/3rdLogin/loginByWeChat", "X-UA", value, p);
                // A transport failure sends 9, as an exception does.
                if (!HttpUtils.failMessage.equals(response)) {
                    // getInt throws when errorCode is missing or not numeric; that reaches the
                    // catch block and sends 9.
                    int status = new JSONObject(response).getInt("errorCode");
                    Message msg = handler.obtainMessage();
                    switch (status) {
                        case 0:
                            msg.what = 8;
                            Bundle data = new Bundle();
                            // Bundle keys are filled from fixed getters: xsid from getUsername,
                            // jid from getSignature, dsid from getNickname, secret from getJid and
                            // expires from getAccountType. Receivers read the keys, so keep this
                            // mapping.
                            UserProfile userInfo = ClientSession.rootNode.loginManager.parseLoginResponse(response, null, null);
                            data.putString("xsid", userInfo.getUsername());
                            data.putString("jid", userInfo.getSignature());
                            data.putString("dsid", userInfo.getNickname());
                            data.putString("secret", userInfo.getJid());
                            data.putInt("expires", userInfo.getAccountType());
                            msg.setData(data);
                            handler.sendMessage(msg);
                            break;
                        case 1://没绑定，去绑定
                            msg.what = 7;
                            Bundle mBundle = new Bundle();
                            mBundle.putString("accessToken", accessToken);
                            mBundle.putString("openId", openId);
                            mBundle.putString("appId", "YOUR_WECHAT_APP_ID");
                            msg.setData(mBundle);
                            handler.sendMessage(msg);
                            break;
                        default:
                            // Unknown errorCode values share code 9 with transport failures and
                            // exceptions.
                            msg.what = 9;
                            handler.sendMessage(msg);
                            break;
                    }
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 9;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = 9;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Follows WeChatLoginTask against its own endpoint with its own app id. It uses 14 when the
     * account is bound, 13 when it is not, and 15 for every failure. The uid is sent as openId but
     * returned under the key uid.
     */
    public static class WeiBoLoginTask implements Runnable {

        private Handler handler;
        private String accessToken;
        private String uid;

        public WeiBoLoginTask(Handler handler, String accessToken, String uid) {
            this.handler = handler;
            this.accessToken = accessToken;
            this.uid = uid;

        }

        @Override
        public void run() {
            try {
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("accessToken", accessToken);
                p.put("openId", uid);
                p.put("appId", "YOUR_WEIBO_APP_ID");
                p.put("clientId", "Android");
                String device_id = DeviceInfo.readDeviceId(ApplicationC.appContext);
                String deviceid = device_id + ApplicationC.appContext.getPackageName();
                String devicetype = ViewUtils.getDeviceType(ApplicationC.appContext);
                String model = Build.MODEL;
                String value = String.format("%s-*-%s-*-%s", deviceid, model, devicetype);

                String response = HttpUtils.postFormWithField(
                        "https://sso.example/ng-sso/3rdLogin/loginByWeiBo", "X-UA", value, p);
                if (!HttpUtils.failMessage.equals(response)) {
                    int status = new JSONObject(response).getInt("errorCode");
                    Message msg = handler.obtainMessage();
                    switch (status) {

                        case 0: // 绑定了该微博号
                            // Fills the same five keys from the same getters as the code-8 branch
                            // of the other login task.
                            msg.what = 14;
                            Bundle data = new Bundle();
                            UserProfile userInfo = ClientSession.rootNode.loginManager.parseLoginResponse(response, null, null);
                            data.putString("xsid", userInfo.getUsername());
                            data.putString("jid", userInfo.getSignature());
                            data.putString("dsid", userInfo.getNickname());
                            data.putString("secret", userInfo.getJid());
                            data.putInt("expires", userInfo.getAccountType());
                            msg.setData(data);
                            handler.sendMessage(msg);
                            break;
                        case 1: // 没绑定该微博号
                            msg.what = 13;
                            Bundle mBundle = new Bundle();
                            mBundle.putString("accessToken", accessToken);
                            mBundle.putString("uid", uid);
                            mBundle.putString("appId", "YOUR_WEIBO_APP_ID");
                            msg.setData(mBundle);
                            handler.sendMessage(msg);
                            break;
                        default:
                            // Unknown errorCode values share code 15 with transport failures and
                            // exceptions.
                            msg.what = 15;
                            handler.sendMessage(msg);
                            break;
                    }
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 15;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = 15;
                handler.sendMessage(msg);
            }
        }
    }
}
