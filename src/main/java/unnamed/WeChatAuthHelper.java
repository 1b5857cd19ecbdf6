/*
 * Wraps the WeChat open SDK for web page sharing and for the OAuth login round trip. shareWebpage
 * checks that WeChat is usable, then loads the cover image on a worker thread and sends the share
 * request. Login takes two steps: login stores the callback and sends an auth request, and
 * fetchAccessToken later trades the returned code for a token and openid on a worker thread. That
 * step and notifyLoginFailed both report through the stored callback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.utils.ToastAlone;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class WeChatAuthHelper {
    /**
     * Created on the first getInstance call. Later calls return this same instance and ignore the
     * context they pass.
     */
    private static WeChatAuthHelper instance;

    private Context context;
    private IWXAPI api;
    private WeixinAuthListener callback;
    private Random random = new SecureRandom();

    /**
     * Public and static, so the state of the latest login request can be read from other classes.
     */
    public static String lastState;

    public WeChatAuthHelper(Context context) {
        // Only the application context is kept, so the helper does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    public static WeChatAuthHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatAuthHelper(context);
        }
        return instance;
    }

    public boolean isWeChatReady() {
        // True only when WeChat is installed and the installed version supports the SDK API.
        return api.isWXAppInstalled() && api.isWXAppSupportAPI();
    }

    public void shareWebpage(final int scene, final String url, final String title, final String description, final String imageUrl) {
        if (!isWeChatReady()) {
            ToastAlone.showToast(context, context.getString(R.string.vcard_no_weixin));
            return;
        }

        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        final WXMediaMessage msg = new WXMediaMessage(webpage);

        msg.description = description;
        msg.title = title;

        // 下载封面图
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = HttpUtils.loadBitmap(imageUrl);
                Bitmap thumbBitmap;
                if (bitmap != null) {
                    thumbBitmap = BitmapUtils.createThumbnail(bitmap);
                    // The full image is recycled once the thumbnail exists. Only the thumbnail,
                    // compressed at quality 100, is sent.
                    bitmap.recycle();
                    msg.thumbData = BitmapUtils.compressBitmap(thumbBitmap, 100);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    // Any scene other than WXSceneSession is sent as WXSceneTimeline.
                    req.scene = scene != SendMessageToWX.Req.WXSceneSession ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                } else {
                    // When the cover cannot be loaded, the launcher icon becomes the thumbnail, so
                    // the share still goes out.
                    Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                    msg.setThumbImage(thumb);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.scene = scene != SendMessageToWX.Req.WXSceneSession ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

                    api.sendReq(req);
                }
            }
        }).start();
    }

    public void login(WeixinAuthListener callback) {
        // Replaces any earlier callback. fetchAccessToken and notifyLoginFailed report to
        // whichever callback was set last.
        this.callback = callback;
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is the fixed prefix followed by ten random digits from the SecureRandom field,
        // so it is always 17 characters long.
        StringBuffer state = new StringBuffer();
        state.append("imexmpp");
        for (int i = 0; i < 10; i++) {
            state.append(String.valueOf(random.nextInt(10)));
        }
        lastState = state.toString();
        req.state = state.toString();
        api.sendReq(req);
    }

    public void notifyLoginFailed(String message) {
        if (callback != null) {
            callback.onResult(false, message, null, null);
        }
    }

    public void fetchAccessToken(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("appid", "YOUR_WECHAT_APP_ID");
                params.put("secret", "YOUR_WECHAT_APP_SECRET");
                params.put("code", code);
                params.put("grant_type", "authorization_code");

                String requestUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?";
                String result = HttpUtils.getWithParams(requestUrl, params);

                if (!HttpUtils.failMessage.equals("result")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // optString returns an empty string for a missing key, so a reply without
                        // these fields still reports success with empty values.
                        final String accessToken = json.optString("access_token");
                        final String openId = json.optString("openid");
                        if (callback != null) {
                            // The callback runs on this worker thread, so any UI work inside it
                            // must be posted to the main thread.
                            callback.onResult(true, null, accessToken, openId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onResult(false, "登录失败", null, null);
                        }
                    }
                }
            }
        }).start();
    }

    public interface WeixinAuthListener {
        void onResult(boolean success, String message, String accessToken, String openId);
    }
}
