/*
 * Sets the app's launch state from the user's role, fetched with the stored xsid. Only errorCode 1
 * sets channelName to "other" and continues; other results change nothing. For the same account as
 * last time with a cached child count above 0, that count becomes launchState without a request.
 * Otherwise the bind status is fetched, stored in launchState and cached with the account. Both
 * paths post ChildrenChangedEvent. Failures end silently, and exceptions are only printed.
 */
package unnamed;

import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.utils.PreferencesManager;

import java.util.HashMap;

import org.json.JSONObject;

public class InitUserStateTask implements Runnable {

    @Override
    public void run() {
        try {
            String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
            String response = HttpUtils.postWithSession(ApiUrls.getInstance().getUserRoleUrl(), null, xsid);
            if (!HttpUtils.failMessage.equals(response)) {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optInt("errorCode") == 1) {
                    ApplicationC.channelName = "other";
                    // The cache is used only when the stored account matches this jid and the
                    // stored count is above 0; a cached 0 is always fetched again.
                    if (ClientSession.rootNode.currentUser.userBuilder.getJid().equals(
                            PreferencesManager.getInstance().getString("last_user_account", ""))
                            && PreferencesManager.getInstance().getInt("last_children_num", 0) > 0) {
                        ApplicationC.launchState = PreferencesManager.getInstance().getInt("last_children_num", 0);
                        AppState.getSessionHandle().post(new Events.ChildrenChangedEvent());
                    } else {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("xsid", xsid);
                        response = HttpUtils.postForm(ApiUrls.getInstance().getBindChildStatusUrl(), params);
                        if (!HttpUtils.failMessage.equals(response)) {
                            jsonObject = new JSONObject(response);
                            if (jsonObject.optInt("errorCode") == 0) {
                                JSONObject dataObject = jsonObject.optJSONObject("data");
                                if (dataObject != null) {
                                    // optInt gives 0 for a missing status. That 0 is still stored
                                    // and cached, so the next launch for this account fetches
                                    // again.
                                    int result = dataObject.optInt("status");
                                    ApplicationC.launchState = result;
                                    PreferencesManager.getInstance().putInt("last_children_num", result);
                                    PreferencesManager.getInstance().putString("last_user_account",
                                            ClientSession.rootNode.currentUser.userBuilder.getJid());
                                    AppState.getSessionHandle().post(new Events.ChildrenChangedEvent());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class Events {
        public static class ChildrenChangedEvent {
        }
    }

}
