/*
 * Runnable that fetches upload credentials for the current user over HTTP and reports them through
 * its Callback, on whichever thread runs it.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class UploadTokenTask2 implements Runnable {

    public Callback callback;

    public UploadTokenTask2(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("userToken", ClientSession.rootNode.currentUser.getStoredXsid());
            String s = HttpUtils.getWithParams(EnvManager.getEnvConfig().getQiniuTokenUrl(), map);
            // HttpUtils.failMessage marks a failed request and is checked before any JSON parsing.
            if (HttpUtils.failMessage.equals(s)) {
                if (callback != null) {
                    callback.onResult(false, null, null, null);
                }
                return;
            }
            JSONObject root = new JSONObject(s);
            // getInt throws when errorCode is missing, which lands in the catch and reports
            // failure.
            int errorCode = root.getInt("errorCode");
            if (errorCode == 0) {
                JSONObject info = root.getJSONObject("data");
                String key = info.optString("key");
                String token = info.optString("token");
                String url = info.optString("url");
                String pic = info.optString("thumbnailUrl");
                JSONObject obj = new JSONObject();
                obj.put("url", url);
                obj.put("thumbnailurl", pic);
                // With errorCode 0 but an empty key or token, the callback is never invoked;
                // otherwise data is a JSON string holding url and thumbnailurl.
                if (callback != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(token)) {
                    callback.onResult(true, key, token, obj.toString());
                }
            } else {
                if (callback != null) {
                    callback.onResult(false, null, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(false, null, null, null);
            }
        }
    }

    /**
     * success is true only with a non-empty key and token; on failure the other three arguments
     * are null.
     */
    public interface Callback {
        void onResult(boolean success, String key, String token, String data);
    }
}
