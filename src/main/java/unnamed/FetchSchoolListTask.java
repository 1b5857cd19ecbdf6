/*
 * Posts the child's idNo and name with the session xsid. On errorCode 0 it builds the tree from
 * the same idNo and name plus the data object's school and class arrays. A non-zero errorCode
 * sends 201 with the server's errorMessage as obj. A transport failure or any exception sends 201
 * with no obj, so obj may be null for 201.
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

/**
 * Looks up the schools and classes a child may be bound to and sends them to the handler as a
 * UserProfile2.
 */
public class FetchSchoolListTask implements Runnable {

    private Handler handler;
    private String idNo;
    private String name;

    public FetchSchoolListTask(Handler handler, String idNo, String name) {
        this.handler = handler;
        this.idNo = idNo;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            map.put("idNo", idNo);
            map.put("name", name);
            String response = HttpUtils.postForm(ApiUrls.getInstance().getCheckChildInfoUrl(), map);
            // A transport failure sends 201, as a parse error does.
            if (!HttpUtils.failMessage.equals(response)) {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("errorCode") == 0) {
                    // getJSONObject and the getJSONArray calls below throw when data, school or
                    // class is missing. That sends 201 with no message rather than a partial tree.
                    JSONObject data = jsonObject.getJSONObject("data");
                    UserProfile2 tree = new UserProfile2();
                    tree.setIdNo(idNo);
                    tree.setName(name);
                    JSONArray schoolArray = data.getJSONArray("school");
                    List<School> schoolList = new ArrayList<>();
                    // Each school takes its id from orgCode and its name from orgName; missing
                    // fields become defaults rather than errors.
                    for (int i = 0; i < schoolArray.length(); i++) {
                        JSONObject jsonobj = schoolArray.getJSONObject(i);
                        School school = new School();
                        school.setId(jsonobj.optString("orgCode"));
                        school.setName(jsonobj.optString("orgName"));
                        schoolList.add(school);
                    }
                    tree.setSchools(schoolList);
                    JSONArray classArray = data.getJSONArray("class");
                    List<ClassInfo> classList = new ArrayList<>();
                    // Class entries keep gradeName, classId and className. The two lists are
                    // filled independently, and nothing here links a class to a school.
                    for (int i = 0; i < classArray.length(); i++) {
                        JSONObject jsonobj = classArray.getJSONObject(i);
                        ClassInfo clsres = new ClassInfo();
                        clsres.setGrade(jsonobj.optString("gradeName"));
                        clsres.setClassId(jsonobj.optString("classId"));
                        clsres.setClassName(jsonobj.optString("className"));
                        classList.add(clsres);
                    }
                    tree.setClasses(classList);

                    // The Message is built directly rather than obtained from the handler;
                    // sendMessage sets its target, so delivery works the same way.
                    Message msg = new Message();
                    msg.what = 200;
                    msg.obj = tree;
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
