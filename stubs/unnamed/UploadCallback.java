// Stand-in for the renamed cloud upload manager's completion callback.
package unnamed;

import org.json.JSONObject;

public interface UploadCallback {
    /**
     * key is the upload's key when the server took it, null when not; response is the server's answer.
     */
    void onUploaded(String key, UploadInfo info, JSONObject response);
}
