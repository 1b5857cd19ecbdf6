/*
 * Reads the current user's child binding status and sends it to a Handler as 300 with an Integer
 * obj. A transport failure, a non-zero errorCode or any exception sends 301 instead.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.utils.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FetchChildrenStatusTask implements Runnable {

    private Handler handler;

    public FetchChildrenStatusTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            String response = HttpUtils.postForm(ApiUrls.getInstance().getChildBindStatusUrl(), map);
            if (!HttpUtils.failMessage.equals(response)) {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("errorCode") != 0) {
                    throw new Exception();
                }

                // Stays 0 when the response has no data object, and optInt also gives 0 for a
                // missing status. So 300 can carry 0 even when no status was reported.
                int result = 0;

                JSONObject dataObject = jsonObject.optJSONObject("data");
                if (dataObject != null) {
                    result = dataObject.optInt("status");
                    // The result is cached with the account's jid only when channelName is
                    // "other". InitUserStateTask reads these two preferences and skips its own
                    // request when the same account returns with a count above 0.
                    if ("other".equals(ApplicationC.channelName)) {
                        PreferencesManager.getInstance().putInt("last_children_num", result);
                        PreferencesManager.getInstance().putString("last_user_account",
                                ClientSession.rootNode.currentUser.userBuilder.getJid());
                    }
                }

                Message msg = handler.obtainMessage();
                msg.what = 300;
                msg.obj = result;
                handler.sendMessage(msg);
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(301);
            }
        }
    }

}
