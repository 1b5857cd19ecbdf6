/*
 * Requests an upload token for the current user and passes it to a TokenCallback. The request is a
 * GET to a URL from the environment config, with the stored xsid as userToken. On errorCode 0 the
 * callback gets true, the key, the token and a JSON string holding url and thumbnailurl. Non-zero
 * codes, transport failures and exceptions give false with three nulls.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class UploadTokenTask implements Runnable {

    /**
     * May be null; each call site checks it first.
     */
    public TokenCallback callback;

    public UploadTokenTask(TokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("userToken", ClientSession.rootNode.currentUser.getStoredXsid());
            String response = HttpUtils.getWithParams(EnvManager.getEnvConfig().getQiniuTokenUrl(),
                    params);
            if (!HttpUtils.failMessage.equals(response)) {
                JSONObject resultObject = new JSONObject(response);
                int errorCode = resultObject.getInt("errorCode");
                if (errorCode == 0) {
                    JSONObject data = resultObject.getJSONObject("data");
                    String key = data.optString("key");
                    String uploadToken = data.optString("token");
                    String url = data.optString("url");
                    String thumbnailUrl = data.optString("thumbnailUrl");

                    JSONObject jo = new JSONObject();
                    jo.put("url", url);
                    // The key is written in lower case, unlike the server field it comes from.
                    jo.put("thumbnailurl", thumbnailUrl);
                    // When errorCode is 0 but key or token is empty, the callback is not invoked
                    // at all.
                    if (callback != null && !TextUtils.isEmpty(key)
                            && !TextUtils.isEmpty(uploadToken)) {
                        callback.backToken(true, key, uploadToken, jo.toString());
                    }
                } else {
                    if (callback != null) {
                        callback.backToken(false, null, null, null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.backToken(false, null, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.backToken(false, null, null, null);
            }
        }

    }

    public interface TokenCallback {
        /**
         * @param accpect     上传用的密钥是否已获取
         * @param key         上传用的密钥
         * @param result      上传的url参数，包括缩略图与正常图片
         */
        void backToken(boolean accpect, String key, String uploadToken, String result);
    }

}
