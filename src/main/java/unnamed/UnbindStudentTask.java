/*
 * Unbinds one student, given by sid, from the current user's session. It tells a Handler 200 on
 * errorCode 0 and 201 otherwise.
 */
package unnamed;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnbindStudentTask implements Runnable {

    private Handler handler;
    private String sid;

    public UnbindStudentTask(Handler handler, String sid) {
        this.handler = handler;
        this.sid = sid;
    }

    @Override
    public void run() {
        try {
            // The form carries the session xsid and the sid to unbind.
            Map<String, String> map = new HashMap<String, String>();
            map.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            map.put("sid", sid);
            String response = HttpUtils.postForm(ApiUrls.getInstance().getUnbindChildUrl(), map);
            // A transport failure sends 201, like any other failure.
            if (!HttpUtils.failMessage.equals(response)) {
                JSONObject jsonObject = new JSONObject(response);
                // A non-zero errorCode is thrown so it also ends in the catch block. The server's
                // errorMessage is dropped, so 201 never carries an obj.
                if (jsonObject.getInt("errorCode") == 0) {
                    handler.sendEmptyMessage(200);
                } else {
                    throw new Exception();
                }
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(201);
            }
        }
    }

}
