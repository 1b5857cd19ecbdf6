/*
 * Shows an upgrade dialog when a response's X-Ime-Upgrade-Info header names a newer version. The
 * work runs on the UI thread of the Activity held by ActivityHolder; with no Activity held,
 * nothing happens. The header is Base64-decoded to UTF-8 JSON with message, url and version
 * fields.
 */
package unnamed;

import android.app.Activity;
import android.util.Base64;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.utils.PackageUtils;

import org.json.JSONObject;

import okhttp3.Response;

public class UpgradeChecker {

    public void checkUpgrade(Response response) {
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String jsonBase64 = response.header("X-Ime-Upgrade-Info");
                    try {
                        byte[] content = Base64.decode(jsonBase64, Base64.DEFAULT);
                        String json = new String(content, "UTF-8");
                        JSONObject jsonObject = new JSONObject(json);
                        String message = jsonObject.optString("message");
                        String url = jsonObject.optString("url");
                        String version = jsonObject.optString("version");
                        // The dialog shows only when compareVersion returns a positive value
                        // against the installed version name. Equal or older versions, and any
                        // decoding or JSON error, show nothing.
                        if (PackageUtils.compareVersion(version, PackageUtils.getVersionName(activity)) > 0) {
                            UpdateDialog dialog = new UpdateDialog(message, url, true, activity, R.style.loadingDialog);
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }
}
