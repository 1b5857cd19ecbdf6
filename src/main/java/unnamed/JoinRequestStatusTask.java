/*
 * Deletes one group notice through the delete-notice HTTP endpoint and reports to a handler. It
 * posts xsid, JID, notice ID and group JID with a signature. On success the handler gets what 3
 * with the Notice as obj. Otherwise it gets 4 with the server's errorMessage for code 30020001, or
 * an empty string.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 删除群公告
 */
public class JoinRequestStatusTask implements Runnable {

    private Notice request = null;

    private Handler handler;

    public JoinRequestStatusTask(Handler handler, Notice notice) {
        this.handler = handler;
        this.request = notice;
    }

    @Override
    public void run() {
        int status = 4;
        String message = "";
        try {
            Map<String, String> params = new HashMap<>();
            params.put("xsid",ClientSession.rootNode.currentUser.getStoredXsid());
            params.put("jid",ClientSession.rootNode.currentUser.userBuilder.getJid());
            // A null notice throws here; the catch leaves status at 4 with an empty message.
            params.put("id",request.noticeId);
            params.put("roomJid",request.groupJid);
            params.put("token",ContactUtils.sign(params,"YOUR_SIGN_KEY"));
            String result = HttpUtils.postForm(ApiUrls.getInstance().getDelNoticeUrl(),params);
            if (!HttpUtils.failMessage.equals(result)) {
                JSONObject json = new JSONObject(result);
                int code = json.getInt("errorCode");
                if (code == 0) {
                    status = 3;
                } else if (code == 30020001) {
                    message = json.optString("errorMessage");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = status;
                // The obj type depends on status: the Notice on success and a String otherwise, so
                // receivers must check what first.
                if (status == 3)
                    msg.obj = request;
                else
                    msg.obj = message;
                handler.sendMessage(msg);
            }
        }
    }
}
