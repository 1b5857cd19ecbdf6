/*
 * Asks a remote endpoint whether a newer app build exists, and also stores the user's group and
 * person notification switches. checkAppUpdate signs its request with a SHA-1 token, parses the
 * JSON reply into an AppUpdateInfo and returns a no-update default on any failure. The
 * notification methods keep PreferencesManager and the in-memory NotifySettings in step;
 * loadNotifySettings copies stored values into NotifySettings and must run before the getters
 * reflect saved choices, which otherwise return NotifySettings' own defaults.
 */
package unnamed;

import android.os.Build;

import com.dalsalix.messenger.utils.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppUpdateChecker {

    /**
     * Preference keys shared by saveNotifySettings and loadNotifySettings; changing either leaves
     * values saved under the old key unread.
     */
    public static String receiveGroupNotifyKey = "receive_group_notify";
    public static String receivePersonNotifyKey = "receive_person_notify";

    public AppUpdateInfo checkAppUpdate(String versionName, String appName) {
        AppUpdateInfo updateInfo = new AppUpdateInfo();
        try {
            // One timestamp string is used both as the time parameter and inside the signed
            // string, keeping the two equal.
            String t = "" + System.currentTimeMillis();
            Map<String, String> params = new HashMap<String, String>();
            params.put("tos", "android");
            params.put("tosv", Build.VERSION.RELEASE);
            params.put("tapp", appName);
            params.put("tappv", versionName);
            params.put("tapps", "default");
            params.put("time", t);
            // The signed string is a fixed prefix, then each parameter name and value in
            // alphabetical order of name (tapp, tapps, tappv, time, tos, tosv), then a trailing
            // constant; a parameter added to the map is not covered by the token unless it is also
            // added here.
            String secret = "iq_appUpdate" + "tapp" + appName + "tappsdefault" + "tappv" + versionName + "time" + t + "tosandroid" + "tosv" + Build.VERSION.RELEASE + "YOUR_APP_UPDATE_SECRET";
            secret = StringUtil.hash(secret, "SHA-1");
            params.put("token", secret);
            String url = ApiUrls.getInstance().getAppUpdateUrl();
            String responseString = HttpUtils.getWithParams(url, params);
            JSONObject resultObject = new JSONObject(responseString);
            String resultCode = resultObject.optString("code");
            // Success is code "0" compared as a string; any other code leaves updateInfo at its
            // defaults, with hasUpdate false.
            if (resultCode.equals("0")) {
                JSONObject dataObject = resultObject.getJSONObject("data");
                if (dataObject.has("appUpdate")) {
                    JSONObject updateObject = dataObject.getJSONObject("appUpdate");
                    // getString throws when detail or url is absent, which jumps to the catch
                    // before any field is set, so updateInfo stays at its defaults.
                    String detail = updateObject.getString("detail");
                    Boolean hasUpdate = false;
                    Boolean forceUpdate = false;
                    // Status "1" marks an optional update and "2" a forced one; a missing or other
                    // status keeps both flags false while detail and url are still copied.
                    if (updateObject.has("status")) {
                        if (updateObject.getString("status").equals("1")) {
                            hasUpdate = true;
                            forceUpdate = false;
                        } else if (updateObject.getString("status").equals("2")) {
                            hasUpdate = true;
                            forceUpdate = true;
                        }
                    }
                    String url_new = updateObject.getString("url");
                    updateInfo.forceUpdate = forceUpdate;
                    updateInfo.detail = detail;
                    updateInfo.hasUpdate = hasUpdate;
                    updateInfo.url = url_new;
                }
            }
        } catch (Exception e) {
            // Network, JSON and hashing failures all end here, so the caller gets a result object
            // instead of an exception.
            e.printStackTrace();
        }
        return updateInfo;
    }

    public void saveNotifySettings(Boolean person, Boolean group) {
        // Stored preferences and in-memory flags are written together, so a later
        // loadNotifySettings restores the same values.
        PreferencesManager.getInstance().putBoolean(AppUpdateChecker.receiveGroupNotifyKey, group);
        PreferencesManager.getInstance().putBoolean(AppUpdateChecker.receivePersonNotifyKey, person);
        NotifySettings.setGroupNotify(group);
        NotifySettings.setPersonNotify(person);
    }

    public Boolean isGroupNotifyEnabled() {
        return NotifySettings.getGroupNotify();
    }

    public Boolean isPersonNotifyEnabled() {
        return NotifySettings.getPersonNotify();
    }

    public static void loadNotifySettings() {
        // Missing preferences default to true, matching the starting values in NotifySettings.
        NotifySettings.setGroupNotify(PreferencesManager.getInstance().getBoolean(AppUpdateChecker.receiveGroupNotifyKey, true));
        NotifySettings.setPersonNotify(PreferencesManager.getInstance().getBoolean(AppUpdateChecker.receivePersonNotifyKey, true));
    }
}
