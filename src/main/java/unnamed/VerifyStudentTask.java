/*
 * Binds a child to the current user by posting idNo, name, school orgCode and classId with the
 * session xsid. On errorCode 0 the handler gets 200 with the passed flag as a Boolean obj. A
 * non-zero code gives 201 with the server's errorMessage. Exceptions give 201 with no obj.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyStudentTask implements Runnable {

    private Handler handler;
    private String name;
    private String idNo;
    private String orgCode;
    private String classId;
    /**
     * passed is not sent to the server; it is only echoed back in the 200 message.
     */
    private boolean passed;

    /**
     * The parameters take idNo before name, the reverse of the field order, so callers must pass
     * them in this order.
     */
    public VerifyStudentTask(Handler handler, boolean passed, String idNo, String name, String orgCode,
                             String classId) {
        this.handler = handler;
        this.passed = passed;
        this.idNo = idNo;
        this.name = name;
        this.orgCode = orgCode;
        this.classId = classId;

    }

    @Override
    public void run() {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            map.put("idNo", idNo);
            map.put("name", name);
            map.put("orgCode", orgCode);
            map.put("classId", classId);
            String response = HttpUtils.postForm(ApiUrls.getInstance().getBindChildUrl(), map);
            // A transport failure returns the fail marker and is reported as 201 with no error
            // message.
            if (!HttpUtils.failMessage.equals(response)) {
                JSONObject jsonObject = new JSONObject(response);
                // getInt throws when errorCode is missing, which sends 201 without a message.
                if (jsonObject.getInt("errorCode") == 0) {
                    Message msg = new Message();
                    msg.what = 200;
                    msg.obj = passed;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 201;
                    msg.obj = jsonObject.optString("errorMessage");
                    handler.sendMessage(msg);
                }
            } else {
                handler.sendEmptyMessage(201);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(201);
            }
        }
    }

}
