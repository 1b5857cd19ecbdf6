/*
 * Fetches the current user's students and reports them to a Handler. run posts the session's
 * stored xsid as a form and parses the JSON reply into StudentInfo objects. It then sends message
 * 200 with the list, or message 201 on any exception. The request runs on whatever thread calls
 * run, and the Handler passes the result to its own thread.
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

public class StudentListLoader implements Runnable{
    private Handler resultHandler;

    public StudentListLoader(Handler handler){
        resultHandler = handler;
    }
    @Override
    public void run() {
        try{
            Map<String,String> params = new HashMap<>();

            // If the session chain is missing, this throws and ends in message 201, like any other
            // failure.
            params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());

            String ret = HttpUtils.postForm(ApiUrls.getInstance().getMyChildrenUrl(),params);
            // a failed request is reported to the handler as 201
            if(!HttpUtils.failMessage.equals(ret)){
                JSONObject json = new JSONObject(ret);

                int errorCode = json.getInt("errorCode");
                // A nonzero errorCode, or a reply without errorCode or data, also ends in 201
                // through the catch.
                if(errorCode != 0){
                    throw new Exception();
                }

                JSONArray array = json.getJSONArray("data");

               List<StudentInfo> data = new ArrayList<>();
                // An empty data array still reports 200, with an empty list.
                for(int i=0;i<array.length();i++){
                    StudentInfo info = new StudentInfo();
                    JSONObject item = array.getJSONObject(i);
                    info.setIdNo(item.optString("idNo"));
                    info.setSid(item.optString("sid"));
                    info.setSchoolName(item.optString("schoolName"));
                    info.setRelation(item.optInt("relation"));
                    info.setStudentName(item.optString("studentName"));
                    info.setGender(item.optInt("gender"));
                    info.setClassName(item.optString("className"));

                    data.add(info);
                }

                Message msg = resultHandler.obtainMessage();
                msg.what = 200;
                msg.obj = data;
                resultHandler.sendMessage(msg);
            }else{
                throw new Exception();
            }

        }catch (Exception e){
            e.printStackTrace();
            if(resultHandler != null)
                resultHandler.sendEmptyMessage(201);
        }
    }
}
