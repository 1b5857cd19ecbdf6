/*
 * Posts a new group announcement to the notice HTTP endpoint and reports the outcome through a
 * Handler. run builds a JSON body of title, content, the current user's display name as author and
 * the current time, wraps it with the session's xsid and JID into a signed form, and posts it.
 * When a handler is set, the finally block sends it one message whether or not anything threw:
 * what is 0 on success and -1 otherwise. Its obj holds the server's errorMessage only for error
 * code 30020001, and an empty string in every other case.
 */
package unnamed;

import android.os.Handler;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 群公告发布
 */
public class AnnouncementPublisher implements Runnable {

    /**
     * May be null, in which case the result is not reported anywhere.
     */
    private Handler handler;
    private String title;
    private String content;
    private String roomJid;

    public AnnouncementPublisher(Handler handler, String roomJid, String title, String content) {
        this.handler = handler;
        this.roomJid = roomJid;
        this.title = title;
        this.content = content;
    }

    @Override
    public void run() {
        int result = -1;
        String msg = "";
        try {
            Map<String, String> json = new HashMap<>();
            json.put("Title", title);
            json.put("Content", content);
            String displayName = UserInfoCache.getInstance()
                    .getDisplayName(ClientSession.rootNode.currentUser.userBuilder.getJid());
            // A missing display name is stored as an empty Author rather than being left out of
            // the JSON.
            if (!TextUtils.isEmpty(displayName))
                json.put("Author", displayName);
            else
                json.put("Author", "");
            json.put("ModifiedDate",
                    GroupNoticeDbHelper.dateFormat.format(new Date()));
            JSONObject jsonObject = new JSONObject(json);
            Map<String, String> params = new HashMap<>();
            params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            params.put("jid", ClientSession.rootNode.currentUser.userBuilder.getJid());
            params.put("roomJid", roomJid);
            params.put("content", jsonObject.toString());
            // The signature covers the four parameters put above, so it must be added last; the
            // content is signed as the serialized JSON string.
            params.put("token", ContactUtils.sign(params, "YOUR_SIGN_KEY"));
            String data = HttpUtils.postForm(ApiUrls.getInstance().getAddNoticeUrl(), params);
            // A transport failure returns failMessage, which leaves result at -1 and msg empty.
            if (!HttpUtils.failMessage.equals(data)) {
                JSONObject obj = new JSONObject(data);
                int errorCode = obj.getInt("errorCode");
                if (errorCode == 0)
                    result = 0;
                else if (errorCode == 30020001) {
                    msg = obj.optString("errorMessage");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (handler != null) {
                android.os.Message message = handler.obtainMessage();
                message.what = result;
                message.obj = msg;
                handler.sendMessage(message);
            }
        }
    }
}
