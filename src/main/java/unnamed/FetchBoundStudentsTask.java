/*
 * Fetches the students bound to the current user's session and returns them to a Handler. Success
 * sends 200 with a List of StudentInfo; any failure sends 201 with no payload. The request carries
 * only the stored xsid. A non-zero errorCode is turned into an exception, so it shares the catch
 * path with JSON errors.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchBoundStudentsTask implements Runnable {

    private Handler handler;

    public FetchBoundStudentsTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            String response = HttpUtils.postForm(ApiUrls.getInstance().getMyChildrenUrl(), map);
            // A transport failure is answered with 201, like any other error.
            if (!HttpUtils.failMessage.equals(response)) {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("errorCode") != 0) {
                    // Throwing sends server-side errors through the catch block, which sends 201.
                    throw new Exception();
                }

                JSONArray jsonArray = jsonObject.getJSONArray("data");
                List<StudentInfo> students = new ArrayList<>();
                // An empty data array still succeeds and sends 200 with an empty list;
                // getJSONArray throws if data is missing.
                for (int i = 0; i < jsonArray.length(); i++) {
                    StudentInfo student = new StudentInfo();
                    JSONObject studentJson = jsonArray.getJSONObject(i);
                    // optString and optInt fill missing fields with defaults instead of failing,
                    // so one incomplete entry does not abort the list.
                    student.setIdNo(studentJson.optString("idNo"));
                    student.setSid(studentJson.optString("sid"));
                    student.setSchoolName(studentJson.optString("schoolName"));
                    student.setRelation(studentJson.optInt("relation"));
                    student.setStudentName(studentJson.optString("studentName"));
                    student.setGender(studentJson.optInt("gender"));
                    student.setClassName(studentJson.optString("className"));
                    students.add(student);
                }

                Message msg = handler.obtainMessage();
                msg.what = 200;
                msg.obj = students;
                handler.sendMessage(msg);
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
