/*
 * Fetches one organisation level's members over HTTP, turns the JSON rows into GroupInfo2 records,
 * replaces the stored copy and posts an OrgResultEvent with the row count. On any failure it falls
 * back to the stored rows for that org, posting SUCCESS with their count, or ERROR when none can
 * be read.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgListLoader {

    public void loadOrgList(String orgId) {
        try {
            String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
            Map<String, String> params = new HashMap<String, String>();
            params.put("xsid", xsid);
            // The token is the SHA-1 hash of the xsid followed by a fixed suffix, and it is sent
            // alongside the xsid.
            String hash = StringUtil.hash(xsid + "YOUR_TOKEN_SALT", "SHA-1");
            params.put("token", hash);
            // A null or empty orgId sends no orgID, "-1" sends an empty orgID, and any other value
            // is sent as is.
            if (!TextUtils.isEmpty(orgId)) {
                if (orgId.equals("-1")) {
                    params.put("orgID", "");
                } else {
                    params.put("orgID", orgId);
                }
            }

            String url = ApiUrls.getInstance().getOrgMemberUrl();
            String s = HttpUtils.getWithParams(url, params);
            JSONObject root = new JSONObject(s);
            // A missing errorCode reads as 0 and counts as success; any other value jumps to the
            // stored-row fallback.
            if (root.optInt("errorCode") != 0) {
                throw new Exception();
            }
            JSONArray array = root.optJSONArray("data");
            ArrayList<GroupInfo2> contacts = new ArrayList<>();
            if (array != null && array.length() > 0) {
                for (int i=0; i<array.length();i++) {
                    JSONObject info = array.optJSONObject(i);
                    String type = info.optString("type");
                    if (!TextUtils.isEmpty(type)) {
                        // users go to the front, organisations to the back
                        if (type.equals("user")) {
                            // memberCount marks the row kind, 1 for a user and 0 for an org; users
                            // put jid in announcement and username in avatarUrl. Example: data
                            // [org X, user A, user B] becomes [B, A, X].
                            GroupInfo2 contact = new GroupInfo2();
                            contact.groupId = orgId;
                            contact.announcement = info.optString("jid");
                            contact.avatarUrl = info.optString("username");
                            contact.memberCount = 1;
                            contacts.add(0, contact);
                        } else if (type.equals("org")){
                            GroupInfo2 contact = new GroupInfo2();
                            contact.groupId = orgId;
                            contact.groupName = info.optString("orgID");
                            contact.avatarUrl = info.optString("orgName");
                            contact.memberCount = 0;
                            contacts.add(contact);
                        }
                    }
                }
                // Stored rows are replaced only when data is non-empty, so an empty reply keeps
                // the old rows yet reports a count of 0.
                ChatDatabase.vCardDao.replaceOrgMembers(contacts, orgId);
            }
            ContactEvents.OrgResultEvent event = new ContactEvents.OrgResultEvent(contacts.size(), orgId, ResultCode.SUCCESS);
            AppState.getSessionHandle().post(event);
        } catch(Exception e) {
            e.printStackTrace();
            List<GroupInfo2> contacts = ChatDatabase.vCardDao.queryOrgMembers(orgId);
            if (contacts != null) {
                ContactEvents.OrgResultEvent event = new ContactEvents.OrgResultEvent(contacts.size(), orgId, ResultCode.SUCCESS);
                AppState.getSessionHandle().post(event);
            } else {
                ContactEvents.OrgResultEvent event = new ContactEvents.OrgResultEvent(-1, null, ResultCode.ERROR);
                AppState.getSessionHandle().post(event);
            }
        }
    }
}
