/*
 * Makes the friend, friend-request and remark HTTP calls with the current user's stored xsid, and
 * also queries the app list and app updates. Each method builds a parameter map, sometimes adds a
 * SHA-1 token over chosen values with a fixed salt or key, sends a GET through HttpUtils, and
 * counts errorCode 0 (or code "0") as success. Results are posted as events on AppState's session
 * handle; only fetchDealMessages also returns them. Exceptions, including a reply that is not
 * JSON, are caught inside each method, so a failure usually shows only as a missing success event.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSyncService {

	public UserSyncService(){
		
	}
	
	public void syncFriend(String friend) {
		try {
			String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
			// 签名
			String obscure = xsid+"<roster-sign-salt>"+friend;
			// The token is the SHA-1 of the xsid, a fixed salt and the friend jid joined with no
			// separators, and the server must build the same string in the same order.
			String token = StringUtil.hash(obscure, "SHA-1");

			Map<String, String> params = new HashMap<String, String>();
			params.put("xsid", xsid);
			params.put("rosterJid", friend);
			params.put("Version", ClientSession.rootNode.currentUser.userBuilder.getVersion() + "");
			params.put("Jid", ClientSession.rootNode.currentUser.userBuilder.getJid());
			params.put("token", token);

			String result = HttpUtils.getWithParams(ApiUrls.getInstance().getRemoveRosterUrl(), params);

			// 解析请求结果
			int errorCode = -1;
			JSONObject jsonObject = new JSONObject(result);
			// optInt returns 0 when errorCode is absent, so a JSON reply without that key also
			// counts as success.
			errorCode = jsonObject.optInt("errorCode");

			if (errorCode == 0) {
				// On success the removed jid is posted in a KeyHolder.
				AppState.getSessionHandle().post(new KeyHolder(friend));
			} 

		} catch (Exception e) {
			Logger2.logException("IMEUserSync Exception", e.getLocalizedMessage(), e);
		}
	}

	public void updateRemark(String jid, String remark) {
		try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
            params.put("jid", jid);
            params.put("myJid", ClientSession.rootNode.currentUser.userBuilder.getJid());
            params.put("Version", ClientSession.rootNode.currentUser.userBuilder.getVersion() + "");
            params.put("name", remark);
            // This token hashes the user's own jid, a different fixed salt and the target jid; the
            // xsid is sent but not signed.
            String token = ClientSession.rootNode.currentUser.userBuilder.getJid()+"<remark-sign-salt>"+jid;
            String md = StringUtil.hash(token, "SHA-1");
            params.put("token", md);

            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getNameUrl(), params);
            Logger2.logError(" remark name res:"+result);
            // 解析请求结果
            int errorCode = -1;
            JSONObject jsonObject = new JSONObject(result);
            errorCode = jsonObject.optInt("errorCode");
            // On success the stored user, if any, gets the remark as its nickname, goes through
            // fillSortKey and is saved. The TextPair event is posted even when no stored user
            // matches the jid.
            if (errorCode == 0) {
                UserSession2 user = ChatDatabase.groupDao.queryUser(jid);
                if (user != null) {
                    user.userBuilder.setNickname(remark);
                    SyncManager.fillSortKey(AppContextHolder.getInstance(), user);
                    ChatDatabase.groupDao.saveUser(user);
                }
                AppState.getSessionHandle().post(new TextPair(jid, remark));
            }
		} catch (Exception e) {
			Logger2.logException("IMEUserSync Exception", e.getLocalizedMessage(), e);
		}
	}
		
	public void sendMessage(final String receiverJid, final String message){
		try {
			Map<String, String> params = new HashMap<String, String>();

			params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
			params.put("receiver_jid", receiverJid);
			params.put("message", message);

            // Only the xsid, the receiver and the message are sent; no token is added.
            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getCreateFriendRequestUrl(), params);

			// 解析请求结果
			int errorCode = -1;
			JSONObject jsonObject = new JSONObject(result);
			errorCode = jsonObject.optInt("errorCode");

			if (errorCode == 0) {
				AppState.getSessionHandle().post(new AddUserRequestEvent());
			} 
		} catch (Exception e) {
			Logger2.logException("IMEUserSync Exception", e.getLocalizedMessage(), e);
		}
	}
	
	public void deleteFriend(final String msgId){
		try {
			Map<String, String> params = new HashMap<String, String>();
			String xsid = ClientSession.rootNode.currentUser.getStoredXsid();

			params.put("xsid", xsid);
			params.put("id", msgId);

            // The request id goes to the approve-friend-request URL and, on success, comes back
            // out in a UrlHolder event.
            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getApproveFriendRequestUrl(), params);

			// 解析请求结果
			int errorCode = -1;
			JSONObject jsonObject = new JSONObject(result);
			errorCode = jsonObject.optInt("errorCode");

			if (errorCode == 0) {
				AppState.getSessionHandle().post(new UrlHolder(msgId));
			} 
		} catch (Exception e) {
			Logger2.logException("IMEUserSync Exception", e.getLocalizedMessage(), e);
		}
	}
	
	public void refuseFriendRequest(final String msgId, final String message){
		Logger2.logError("refuse4AddFriend");
		try {
			Map<String, String> params = new HashMap<String, String>();
			String xsid = ClientSession.rootNode.currentUser.getStoredXsid();

			params.put("xsid", xsid);
			params.put("id", msgId);
			params.put("message", message);
            // The decline carries the request id and a message, and the full response is logged
            // before parsing.
            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getDeclineFriendRequestUrl(), params);

			Logger2.logError("refuse4AddFriend.res:"+result);
			// 解析请求结果
			int errorCode = -1;
			JSONObject jsonObject = new JSONObject(result);
			errorCode = jsonObject.optInt("errorCode");

			if (errorCode == 0) {
				AppState.getSessionHandle().post(new TextHolder(msgId));
			} 
		} catch (Exception e) {
			Logger2.logException("IMEUserSync Exception", e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Loads all friend requests, maps each JSON entry onto a GroupItem and both posts and returns
	 * the list. It returns null when errorCode is not 0 or anything throws; an empty list means a
	 * successful reply with no entries.
	 */
	public ArrayList<GroupItem> fetchDealMessages(){
		try {
			Map<String, String> params = new HashMap<String, String>();
			String xsid = ClientSession.rootNode.currentUser.getStoredXsid();

			params.put("xsid", xsid);

            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getAllFriendRequestsUrl(), params);
			// 解析请求结果
			int errorCode = -1;
			JSONObject jsonObject = new JSONObject(result);
			errorCode = jsonObject.optInt("errorCode");

			if (errorCode == 0) {
				Logger2.logError("get all deal msg:"+result);
				ArrayList<GroupItem> groups = new ArrayList<GroupItem>();

				// getJSONArray throws when data is missing or is not an array, which ends in the
				// null return.
				JSONArray data = jsonObject.getJSONArray("data");
				if (data != null || data.length() > 0) {
					for (int i = 0; i < data.length(); i++) {

						JSONObject entry = data.getJSONObject(i);
						// Request data fills GroupItem fields with other names: sender_name goes
						// to id, id to thumbUrl, cts to pinyin, type to lastMessage and status to
						// sortFlag. A key that is absent leaves its field unset.
						GroupItem group = new GroupItem();
						if(entry.has("sender_jid")){
							group.jid=entry.optString("sender_jid");
						}
						
						if(entry.has("receiver_jid")){
							group.photoUrl=entry.optString("receiver_jid");
						}
										
						if(entry.has("sender_name")){
							group.id=entry.optString("sender_name");
						}
		
						if(entry.has("receiver_name")){
							group.name=entry.optString("receiver_name");
						}
						if(entry.has("small_avator")){
							group.photoUrl=entry.optString("receiver_jid");
						}
						if(entry.has("id")){
							group.thumbUrl=entry.optString("id");
						}
						if(entry.has("cts")){
							group.pinyin=entry.optString("cts");
						}

						if(entry.has("sender_pid")){
							group.initial=entry.optString("sender_pid");
						}

						if(entry.has("receiver_pid")){
							group.remark=entry.optString("receiver_pid");
						}
						if(entry.has("type")){
							group.lastMessage=entry.optString("type");
						}

						if(entry.has("ext")){
							group.lastTime=entry.optString("ext");
						}

						if(entry.has("sender_msg")){
							group.unreadFlag=entry.optString("sender_msg");
						}

						if(entry.has("receiver_msg")){
							group.summary=entry.optString("receiver_msg");
						}

                        if(entry.has("status")){
                            group.sortFlag=entry.optString("status");
                        }
						
						if(entry.has("source_type")){
							group.extra=entry.optString("source_type");
						}
						
						if(entry.has("source_id")){
							group.extra=entry.optString("source_type");
						}
						// Each loaded request counts as one unread item.
						group.unreadCount = 1;
						groups.add(group);
					}
				}
				// Listeners get the loading-off event first and then the list.
				AppState.getSessionHandle().post(new LoadingStateEvent(false));
				AppState.getSessionHandle().post(new MemberListHolder(groups));
				return groups;
			} 
		} catch (Exception e) {
			Logger2.logException("IMEUserSync Exception", e.getLocalizedMessage(), e);
		}
		return null;
	}
	
	public void agreeFriendRequest(final String friendJid, final String name, final String avator, final String msgId){
		try {
			Map<String, String> params = new HashMap<String, String>();
			String xsid = ClientSession.rootNode.currentUser.getStoredXsid();

			params.put("xsid", xsid);
			params.put("id", msgId);

            // Only the request id is sent, to the delete-friend-request URL; friendJid, name and
            // avator are not sent and appear only in the DelAuthMsgEvent.
            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getDeleteFriendRequestUrl(), params);
			// 解析请求结果
			int errorCode = -1;
			JSONObject jsonObject = new JSONObject(result);
			errorCode = jsonObject.optInt("errorCode");

			if (errorCode == 0) {
				AppState.getSessionHandle().post(new DelAuthMsgEvent(friendJid, name, avator));
			} 
		} catch (Exception e) {
			Logger2.logException("IMEUserSync Exception", e.getLocalizedMessage(), e);
		}
	}
	
	public void clearDealMessages(){
		try {
			Map<String, String> params = new HashMap<String, String>();
			String xsid = ClientSession.rootNode.currentUser.getStoredXsid();

			params.put("xsid", xsid);

            // Only the xsid is sent, and success posts a ClearAuthMsgEvent that carries no data.
            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getDeleteAllFriendRequestsUrl(), params);
			// 解析请求结果
			int errorCode = -1;
			JSONObject jsonObject = new JSONObject(result);
			errorCode = jsonObject.optInt("errorCode");

			if (errorCode == 0) {
				AppState.getSessionHandle().post(new ClearAuthMsgEvent());
			} 
		} catch (Exception e) {
			Logger2.logException("IMEUserSync Exception", e.getLocalizedMessage(), e);
		}
	}

    public void queryAppInfo(String ttappv,double lat,double lng,String tapp,String isCommonApp){
        try{
            String xsid = ClientSession.rootNode.currentUser.getStoredXsid();

            Map<String, String> params = new HashMap<>();
            params.put("tos","android");
            params.put("tosv", android.os.Build.VERSION.RELEASE);
            params.put("tapp",tapp);
            params.put("tappv",ttappv);
            params.put("tapps","default");
            params.put("tuid", ClientSession.rootNode.currentUser.userBuilder.getJid());
            params.put("ttag","ttag");
            params.put("xsid",xsid);
            params.put("isCommonApp",isCommonApp);
            // A coordinate of exactly 0 counts as unknown and is left out, so latitude 0.0 is
            // never sent.
            if(lat != 0){
                params.put("lat", lat+"");
            }
            if(lng != 0){
                params.put("lng", lng+"");
            }

            String key = "<app-sign-key>";
            // The signed text is iq_appInfo, then each key and value in alphabetical key order
            // with no separators, then a fixed key; for tapp x and tappv 1 it starts
            // "iq_appInfotappxtappsdefaulttappv1tosandroid". isCommonApp, lat and lng are sent but
            // not signed.
            StringBuilder signStr = new StringBuilder();
            signStr.append("iq_appInfo");
            signStr.append("tapp"+tapp);
            signStr.append("tappsdefault");
            signStr.append("tappv"+ttappv);
            signStr.append("tosandroid");
            signStr.append("tosv"+android.os.Build.VERSION.RELEASE);
            signStr.append("ttagttag");
            signStr.append("tuid"+ClientSession.rootNode.currentUser.userBuilder.getJid());
            signStr.append("xsid"+xsid);
            signStr.append(key);

            String md = StringUtil.hash(signStr.toString(), "SHA-1");
            params.put("token", md);

            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getAppListUrl(), params);
            JSONObject jsonObject = new JSONObject(result);
            Logger2.logError("applist:" + result);
            // This endpoint reports status as the string field code, not errorCode; any value
            // other than "0" posts an empty result.
            String errorCode = jsonObject.optString("code");

            if (errorCode.equals("0")) {
                JSONObject data = jsonObject.getJSONObject("data");
                // When List is missing, getJSONArray throws, and the catch below posts the same
                // empty result.
                JSONArray appList = data.getJSONArray("List");
                if(appList != null){
                    // On success the whole raw response, not just the list, is posted with the
                    // isCommonApp flag.
                    AppState.getSessionHandle().post(new KeyValuePair(result, isCommonApp));
                }else{
                    AppState.getSessionHandle().post(new KeyValuePair("", isCommonApp));
                }
            } else {
                AppState.getSessionHandle().post(new KeyValuePair("", isCommonApp));
            }

        }catch (Exception e){
            AppState.getSessionHandle().post(new KeyValuePair("", isCommonApp));
        }

    }

    public void checkAppUpdate(String ttappv,String tapp){
        try{
            long timestamp = System.currentTimeMillis();
            String time = ""+timestamp;

            Map<String, String> params = new HashMap<>();
            params.put("tos", "android");
            params.put("tosv", android.os.Build.VERSION.RELEASE);
            params.put("tapp",tapp);
            params.put("tappv",ttappv);
            params.put("tapps","default");
            params.put("time",time);

            String key = "<app-sign-key>";
            // Signed the same way as queryAppInfo but over the update fields, keys again in
            // alphabetical order; the current time is included, so the token changes on each call.
            StringBuilder signStr = new StringBuilder();
            signStr.append("iq_appUpdate");
            signStr.append("tapp"+tapp);
            signStr.append("tappsdefault");
            signStr.append("tappv"+ttappv);
            signStr.append("time"+time);
            signStr.append("tosandroid");
            signStr.append("tosv"+android.os.Build.VERSION.RELEASE);
            signStr.append(key);

            String md = StringUtil.hash(signStr.toString(), "SHA-1");
            params.put("token", md);

            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getAppUpdateUrl(), params);
            JSONObject jsonObject = new JSONObject(result);
            Logger2.logError("queryUpdateInfo res:"+result);

            String code = jsonObject.optString("code");
            // If code is not "0" or appUpdate is absent, nothing is stored or posted.
            if(code.equals("0")){
                JSONObject data = jsonObject.getJSONObject("data");
                if(data.has("appUpdate")){
                    JSONObject appupdate = data.getJSONObject("appUpdate");

                    // detail and url are required: getString throws if either is missing, and the
                    // catch then leaves UpdateInfo unchanged.
                    String detail = appupdate.getString("detail");
                    Boolean hasUpdate = false;
                    Boolean forceUpdate=false;
                    // Status "1" sets only hasUpdate, "2" sets both hasUpdate and forceUpdate, and
                    // any other or missing status leaves both false.
                    if(appupdate.has("status")){
                        if(appupdate.getString("status").equals("1")){
                            hasUpdate = true;
                            forceUpdate = false;
                        }else if(appupdate.getString("status").equals("2")){
                            hasUpdate = true;
                            forceUpdate = true;
                        }
                    }
                    String url = appupdate.getString("url");
                    // The static fields are written before the event is posted, so they already
                    // hold the new values when listeners receive it.
                    UpdateInfo.forceUpdate = forceUpdate;
                    UpdateInfo.detail = detail;
                    UpdateInfo.hasUpdate = hasUpdate;
                    UpdateInfo.url=url;

                    AppUpdateInfo info = new AppUpdateInfo(detail,hasUpdate,forceUpdate,url);
                    AppState.getSessionHandle().post(info);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
