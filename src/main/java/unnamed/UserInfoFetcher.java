/*
 * Fetches a user card over HTTP on the calling thread, signing the request with the xsid and a
 * token derived from the jid. A successful response is parsed into a UserInfo2, saved, handed to
 * the callback and then posted as a UserEvent. Empty, failed or non-zero responses, and any
 * exception, end without calling the callback.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserInfoFetcher {
    public void saveUser(UserInfo2 user) {
        ChatDatabase.userDao.saveVCard(user);
    }

    public interface UserCallback {
        void onResult(UserInfo2 user);
    }

    public void fetchUserInfo(String jid, final UserCallback callback) {
        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            params.put("toJid", jid);
            // The token is a SHA-1 hash of the target jid joined with a fixed suffix, so each jid
            // gets a different token.
            String token = StringUtil.hash(jid + "YOUR_TOKEN_SALT", "SHA-1");
            params.put("token", token);
            String url = ApiUrls.getInstance().getUserCardUrl();
            final String response = HttpUtils.getWithParams(url, params);
            // An empty response or HttpUtils.failMessage counts as failure.
            if (!TextUtils.isEmpty(response) && !response.equals(HttpUtils.failMessage)) {
                JSONObject js = new JSONObject(response);
                js.optString("message");
                // A missing errorCode throws and ends in the catch; a non-zero code is ignored
                // without calling the callback.
                final int code = js.getInt("errorCode");
                if (code == 0) {
                    JSONObject obj = js.optJSONObject("data");
                    // The requested jid is filled in when the response omits one, so the saved
                    // record is always keyed by a jid.
                    if (!obj.has("jid")) {
                        obj.put("jid", jid);
                    }
                    final UserInfo2 user = parseUserInfo(obj, callback);
                    final VCardEvents.UserEvent ev = new VCardEvents.UserEvent();
                    ev.user = user;
                    AppState.getSessionHandle().post(ev);
                }

            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Missing fields become empty strings, and status becomes 0 when absent; the record is saved
     * before the callback runs on the same thread, and the event is posted only after this
     * returns.
     */
    private UserInfo2 parseUserInfo(JSONObject obj, final UserCallback callback) {
        UserInfo2 user = null;
        try {
            user = new UserInfo2();
            user.jid = obj.optString("jid");
            user.name = obj.optString("fn");
            user.department = obj.optString("department");
            user.accountType = obj.optString("accountType");
            user.nickname = obj.optString("nickname");
            user.phone = obj.optString("phone");
            user.email = obj.optString("email");
            user.photoUrl = obj.optString("photoUrl");
            user.thumbUrl = obj.optString("thumbUrl");
            user.userDescription = obj.optString("userDescription");
            user.gender = obj.optString("gender");
            user.orgName = obj.optString("orgName");
            user.idPath = obj.optString("idPath");
            user.status = obj.optInt("status");
            user.parentId = obj.optString("parentId");
            user.cts = obj.optString("cts");
            ChatDatabase.userDao.saveVCard(user);
            if (callback != null) {
                callback.onResult(user);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return user;
    }
}
