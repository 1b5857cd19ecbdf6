/*
 * Changes the relation recorded for a student, given by sid, under the current session. On
 * errorCode 0 it sends 400 with the caller's payload echoed back as obj. Anything else sends 401
 * with no obj.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateRelationTask implements Runnable {

    private Handler handler;
    /**
     * payload is never sent to the server; it only comes back with the 400 message, so the
     * receiver gets back what it passed in.
     */
    private String payload;
    private String sid;
    private String relation;

    public UpdateRelationTask(Handler handler, String payload, String sid, String relation) {
        this.handler = handler;
        this.payload = payload;
        this.sid = sid;
        this.relation = relation;
    }

    @Override
    public void run() {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            map.put("sid", sid);
            map.put("relation", relation);
            String response = HttpUtils
                    .postForm(ApiUrls.getInstance().getModifyRelationUrl(), map);
            // A transport failure is reported to callers as 401.
            if (!HttpUtils.failMessage.equals(response)) {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("errorCode") == 0) {
                    Message msg = new Message();
                    msg.what = 400;
                    msg.obj = payload;
                    handler.sendMessage(msg);
                } else {
                    // A non-zero errorCode is thrown so it joins JSON errors in the catch block.
                    throw new Exception();
                }
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(401);
            }
        }
    }

}
