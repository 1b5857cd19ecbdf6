/*
 * Keeps per-install account state in the "config" preferences file: login and RPC session
 * identifiers with expiry and time values, a login secret, a bind-dialog flag, per-user group
 * notice flags stored as JSON, and an "index" record holding a key and a payload. updateIndex
 * writes the index record on a background thread after encrypting the key locally and sending the
 * payload to a remote encrypt endpoint together with a server-issued device id. getIndexKey and
 * getIndexPayload split that record and undo the local encryption, and resolvePayload also sends a
 * server-encrypted payload to the decrypt endpoint. The constructor publishes itself as the static
 * instance, so getInstance returns null until one has been built.
 */
package com.dalsalix.messenger.ui.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalsalix.messenger.utils.DevUtilC;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.ClientSession;
import unnamed.CryptoUtils2;
import unnamed.HttpUtils;

public class AccountPrefs {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Overwritten by each constructor call, so the most recently built object is the one
     * getInstance returns.
     */
    public static AccountPrefs instance = null;

    public AccountPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        instance = this;
    }

    public static AccountPrefs getInstance() {
        return instance;
    }
    
    public void clearIndex(){
    	// An empty string is stored rather than the key being removed, and both index readers
    	// treat it like an absent record and return "".
    	prefs.edit().putString("ind", "").commit();
    }
    
    public String getIndexKey(){
    	String indexStr = prefs.getString("ind", "");
    	String key = "";
    	if(!TextUtils.isEmpty(indexStr)) {
    		// A record "SkSpS", where S is the separator, splits into ["", k, p] because split
    		// drops trailing empty strings and index 0 holds the empty text before the leading
    		// separator, so the length must exceed 2 before index 1 is read.
    		String[] indexs = indexStr.split("8wa65wsdwer3K");
    		if(indexs.length > 2) {
    			String item = indexs[1];
    			key = decrypt(item);
    		}
    	}
    	return key;
    }
    
    public void setString(String key, String value){
    	prefs.edit().putString(key, value).commit();
    }
    
    public String getString(String key){
    	// A missing key gives "" rather than null, so callers can test with isEmpty.
    	return prefs.getString(key, "");
    }
    
    public String getLastLoginJid(){
    	return prefs.getString("last_login_jid", "");
    }
    
    public String getLastLoginXsid(){
    	return prefs.getString("last_login_xsid", "");
    }
    
    public void setLastLoginJid(String jid){
    	prefs.edit().putString("last_login_jid", jid).commit();
    }
    
    public void setLastLoginXsid(String xsid){
    	prefs.edit().putString("last_login_xsid", xsid).commit();
    }
    
    public void setLastLoginXsidExpire(long expires){
    	prefs.edit().putLong("last_login_xsid_expire", expires).commit();
    }
    
    public long getLastLoginXsidExpire(){
    	return prefs.getLong("last_login_xsid_expire", 0);
    }
    
    public void setLastLoginXsidTime(long time){
    	prefs.edit().putLong("last_login_xsid_time", time).commit();
    }
    
    public long getLastLoginXsidTime(){
    	return prefs.getLong("last_login_xsid_time", 0);
    }
    
    public String getLastRpcXsid(){
    	return prefs.getString("last_rpc_xsid", "");
    }
    
    public void setLastRpcXsid(String xsid){
    	prefs.edit().putString("last_rpc_xsid", xsid).commit();
    }
    
    public void setLastRpcXsidExpires(long expires){
    	prefs.edit().putLong("last_rpc_xsid_expires", expires).commit();
    }
    
    public long getLastRpcXsidExpires(){
    	return prefs.getLong("last_rpc_xsid_expires", 0);
    }
    
    public void setLastRpcXsidTime(long time){
    	prefs.edit().putLong("last_rpc_xsid_time", time).commit();
    }
    
    public long getLastRpcXsidTime(){
    	return prefs.getLong("last_rpc_xsid_time", 0);
    }
    
    public void setLastLoginDsid(String dsid){
    	prefs.edit().putString("last_login_dsid", dsid).commit();
    }
    
    public String getLastLoginDsid(){
    	return prefs.getString("last_login_dsid", "");
    }
    
    public void setLastLoginSecret(String secret){
    	prefs.edit().putString("last_login_secret", secret).commit();
    }
    
    public String getLastLoginSecret(){
    	return prefs.getString("last_login_secret", "");
    }
    
    
    /**
     * Flags are kept in one JSON string keyed first by the current user's jid and then by chat id,
     * for example {"u1":{"c9":true}}, so different logged-in users keep separate flags. This needs
     * ClientSession.rootNode.currentUser to be set, and any exception is printed with nothing
     * written.
     */
    public void setGroupNoticeFlag(boolean flag, String chatId) {
		String string = prefs.getString("has_new_groupnotice", null);
		try {
			if(TextUtils.isEmpty(chatId)){
				return ;
			}
			JSONObject jsonObj;
			if (string == null) {
				jsonObj = new JSONObject();
			} else {
				jsonObj = new JSONObject(string);
			}
			String user = ClientSession.rootNode.currentUser.userBuilder.getJid();
			if (jsonObj.has(user)) {
				// optJSONObject gives null when the user's entry is not an object, and that entry
				// is then replaced by a fresh object.
				JSONObject json = jsonObj.optJSONObject(user);
				if(json == null){
					json = new JSONObject();
				}
				json.put(chatId, flag);
				jsonObj.put(user, json);
			} else {
				JSONObject json = new JSONObject();
				json.put(chatId, flag);
				jsonObj.put(user, json);
			}
			
			prefs.edit().putString("has_new_groupnotice", jsonObj.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * With nothing stored the string is null, the JSONObject constructor throws, and the catch
     * falls through to false. Unknown users and unknown chats also give false.
     */
    public boolean hasNewGroupNotice(String chatId){
    	String string = prefs.getString("has_new_groupnotice", null);
    	try {
    		if(TextUtils.isEmpty(chatId)){
    			return false;
			}
    		JSONObject jsonObj = new JSONObject(string);
    		String user = ClientSession.rootNode.currentUser.userBuilder.getJid();
    		if(jsonObj != null && jsonObj.has(user)){
    			JSONObject json = jsonObj.optJSONObject(user);
    			if(json != null && json.has(chatId)){
    				return json.getBoolean(chatId);
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }
    
    public void setBindDialog(boolean flag){
    	prefs.edit().putBoolean("bind_dialog", flag).commit();
    }
    
    public boolean isBindDialog(){
    	return prefs.getBoolean("bind_dialog", false);
    }
    
    /**
     * The payload is the third segment of the record after local decryption. A payload that the
     * server step in updateIndex tagged still carries that tag here, and resolvePayload is the
     * method that strips and decodes it.
     */
    public String getIndexPayload(){
    	String indexStr = prefs.getString("ind", "");
    	String payload = "";
    	if(!TextUtils.isEmpty(indexStr)) {
    		String[] indexs = indexStr.split("8wa65wsdwer3K");
    		if(indexs.length > 2) {
    			payload = indexs[2];
    			payload = decrypt(payload);
    		}
    	}
    	return payload;
    }
    
    // Only values carrying the marker prefix are encrypted
    private String decrypt(String ipt){
		String result = ipt;
		// The marker is removed wherever it occurs before the rest is decrypted as hex, and values
		// without it pass through as stored.
		if(result.indexOf("###&&*&&#*#") >= 0){
			result = result.replace("###&&*&&#*#", "");
			result = CryptoUtils2.aesDecryptHex("ENCRYPTION_KEY_PLACEHOLDER", result);
		}
		return result;
	}
    
    private String encrypt(String ipt){
    	// The output always starts with the marker that decrypt looks for.
    	return "###&&*&&#*#"+ CryptoUtils2.aesEncryptHex("ENCRYPTION_KEY_PLACEHOLDER", ipt);
    }
    
    /**
     * The work runs on a new thread so the network calls stay off the caller's thread. The record
     * is written only when that thread ends and callers get no completion signal, so an immediate
     * read may still see the old record.
     */
    public void updateIndex(final Context context, final String key, final String payload){
    	Thread th = new Thread(new Runnable(){
			@Override
			public void run() {
				String encryKey = encrypt(key);
				String did = fetchDeviceId(context);
				String encryPld = payload;
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("device_id", did);
				params.put("payload", payload);
				try{
					String url = HttpUtils.appendParams(ApiUrls.getInstance().getEncryptUrl(), params);
					String json = HttpUtils.get(url);
					JSONObject jobj = new JSONObject(json);
					// If the request fails or errorCode is not 0, encryPld keeps the raw payload,
					// which is then stored without the tag.
					if(jobj.has("errorCode")
							&& jobj.optInt("errorCode") == 0) {
						encryPld = jobj.optString("data");
						// The tag lets resolvePayload tell a server-encrypted payload from one
						// stored raw after a failed request.
						encryPld = "598ikdfoer34084sdweIUEDi8" + encryPld;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Stored as separator, key, separator, payload, separator
				String indexStr = "8wa65wsdwer3K"+encryKey+"8wa65wsdwer3K"+encryPld+"8wa65wsdwer3K";
				prefs.edit().putString("ind", indexStr).commit();
			}
    	});
    	th.start();
    }
    
    /**
     * The server device id is cached in "c_server_did" after the first successful creation, so
     * later calls make no request. On failure it returns "", and the next call tries again. The
     * request runs on the calling thread.
     */
    private String fetchDeviceId(Context context){
    	String dvid = prefs.getString("c_server_did", "");
    	if(TextUtils.isEmpty(dvid)) {
    		Map<String, String> params = new HashMap<String, String>();
    		params.put("uuid", DevUtilC.getDeviceUId(context));
    		String url = HttpUtils.appendParams(ApiUrls.getInstance().getCreateDeviceUrl(), params);
    		String json = HttpUtils.get(url);
    		try{
	    		JSONObject jobj = new JSONObject(json);
	    		if(jobj.has("errorCode")
	    				&& jobj.optInt("errorCode") == 0) {
	    			dvid = jobj.optString("data");
	    			prefs.edit().putString("c_server_did", dvid).commit();
	    		}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	return dvid;
    }
    
    /**
     * The stored payload is returned unchanged unless it carries the tag. When it does, the tag is
     * stripped, the rest is URL-encoded and sent with the device id to the decrypt endpoint. A
     * nonzero errorCode leaves the tagged value as the result, while any exception gives "".
     * Network I/O happens on the calling thread.
     */
    public String resolvePayload(Context context){
    	String payload = "";
    	try{
			payload = getIndexPayload();
			if(payload.startsWith("598ikdfoer34084sdweIUEDi8")) {
				String did = fetchDeviceId(context);
				String encryPld = payload;
				try {
					encryPld = URLEncoder.encode(encryPld.replace("598ikdfoer34084sdweIUEDi8", ""), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// If utf-8 encoding fails, an empty payload is sent.
					encryPld = "";
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("device_id", did);
				params.put("payload", encryPld);
				String url = HttpUtils.appendParams(ApiUrls.getInstance().getDecryptUrl(), params);
				String json = HttpUtils.get(url);
				JSONObject jobj = new JSONObject(json);
				if(jobj.has("errorCode") && jobj.optInt("errorCode") == 0) {
					payload = jobj.optString("data");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			payload = "";
		}
    	return payload;
    }
}
