/*
 * Drives account login. login posts the credentials to the auth URL and parses the JSON reply into
 * a UserProfile. saveSession then stores the returned ids on the current user and reads the RPC
 * xsid back from SessionManager, and the profile is enabled only if that xsid is non-empty.
 * fetchXsid separately trades a dsid for a fresh xsid using an HMAC-signed request.
 * onLoginSucceeded names the database after the current user's jid, so it needs a stored jid. The
 * components field starts null and must be set before these methods run.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.utils.Constants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    public AppComponents components = null;

    public void onLoginSucceeded() {
        ImeDbConfig.DbName = components.currentUser.userBuilder.getJid()
                + ".db";
        EventTracker.setUserJid(components.currentUser.userBuilder.getJid());
        EventTracker.track("login", "succeed", true);

        ChatDatabase.instance = new ChatDatabase();
        components.notificationManager.getClient();
        // This anonymous callback overrides nothing, so the profile load starts without acting on
        // its result.
        ProfileLoader.ProfileCallback callback = new ProfileLoader.ProfileCallback() {
        };
        this.components.listenerHub.loadProfile(callback);
        components.getNetwork().reload();
    }

    public ChatInfo fetchXsid(String clientId, String dsid, String sign) {
        ChatInfo result = null;
        // Unless both dsid and sign are non-empty, no request is made and null is returned.
        if (!TextUtils.isEmpty(dsid) && !TextUtils.isEmpty(sign)) {
            String timestamp = String.valueOf(System.currentTimeMillis());

            // sign is the HMAC key, and the same timestamp string must go into both the digest and
            // the ts field.
            String digest = signRequest(clientId, dsid, sign, timestamp);

            HashMap<String, String> params = new HashMap<>();
            params.put("jid", clientId);
            params.put("dsid", dsid);
            params.put("ts", timestamp);
            params.put("sign", digest);
            String response = HttpUtils.postForm(Constants.XSIDURL, params);
            result = parseXsidResponse(response);
        }
        return result;
    }

    public UserProfile login(String id, String secret, String captchaKey,
                             String captcha, String clientTag) {
        String data = buildLoginRequest(id, secret, captchaKey, captcha,
                clientTag);
        UserProfile profile = parseLoginResponse(data, id, secret);
        boolean status = false;
        // A profile that is not logged in is returned at once with enabled false, and no session
        // is stored.
        if (!profile.isLoggedIn()) {
            profile.setEnabled(status);
            return profile;
        }

        // parseLoginResponse stored the reply's jid under signature, and the xsid and its
        // expiresIn under username and accountType, so these three values are the jid, the xsid
        // and its lifetime.
        String signature = profile.getSignature();

        String xsid = profile.getUsername();
        long expiration = profile.getAccountType();
        String dsid = saveSession(signature, xsid, expiration);

        // Success means SessionManager returned a non-empty RPC xsid, not just that the auth
        // server answered.
        if (!TextUtils.isEmpty(dsid)) {
            status = true;
        }
        profile.setEnabled(status);
        return profile;
    }

    public String saveSession(String clientId, String dynamicSessionId,
                              long expiration) {
        // The token and the userBuilder xsid are overwritten only when the credential read back is
        // non-empty.
        this.components.currentUser.userBuilder.setJid(clientId);
        this.components.currentUser.saveXsid(dynamicSessionId,
                expiration);
        String xsid = SessionManager.getInstance().getCredential(
                SessionManager.CredentialType.RPCXSID);
        // The RPC xsid is the user's token on the IM socket (register, token RPCs, reqbase).
        if (!TextUtils.isEmpty(xsid)) {
            this.components.currentUser.userBuilder.setXsid(xsid);
            this.components.currentUser.token = xsid;
        }
        return xsid;
    }

    public UserProfile parseLoginResponse(String resp, String clientId,
                                          String responseBody) {
        UserProfile userProfile = new UserProfile();
        // On a transport failure only the error message is set, with no status or ids.
        if (HttpUtils.failMessage.equals(resp)) {
            userProfile.setEmail("网络请求错误");
            return userProfile;
        }
        try {
            JSONObject jsonObject = new JSONObject(resp);
            String errorCode = jsonObject.optString("errorCode");
            String errorMessage = jsonObject.optString("errorMessage",
                    "请求失败");
            userProfile.setStatus(errorCode);
            userProfile.setEmail(errorMessage);
            userProfile.setUserId(clientId);
            // login passes the secret here, so it becomes the profile's session id.
            userProfile.setSessionId(responseBody);

            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                // Each key goes to a setter with a different name: the dsid value goes to
                // setNickname, jid to setSignature and secret to setJid. login depends on
                // getSignature returning the jid.
                String nickname = data.optString("secret", null);
                String signature = data.optString("dsid", null);
                String jid = data.optString("jid", null);
                String mobile = data.optString("captchaKey", null);
                JSONObject xsidObject = data.optJSONObject("xsid");
                userProfile.setNickname(signature);
                userProfile.setSignature(jid);
                userProfile.setJid(nickname);
                userProfile.setMobile(mobile);
                if (xsidObject != null) {
                    String xsid = xsidObject.optString("xsid", null);
                    int expiresIn = xsidObject.optInt("expiresIn", 0);
                    userProfile.setUsername(xsid);
                    userProfile.setAccountType(expiresIn);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userProfile;
    }

    private String buildLoginRequest(String id, String secret,
                                     String captchaKey, String captcha, String clientTag) {
        String loginType = "username";
        // The first matching shape wins: 11 digits starting with 1 and then 3, 4, 5, 7 or 8, or
        // any id starting with 1100, is mobile; then the email pattern; then exactly 16 digits is
        // regcode; anything else stays username. For example, 13812345678 is mobile.
        if (id.matches("[1][34578]\\d{9}") || id.startsWith("1100"))
            loginType = "mobile";
        else if (id.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"))
            loginType = "email";
        else if (id.matches("^\\d{16}$")) {
            loginType = "regcode";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        // The secret goes out only as SHA-1 and MD5 hex digests.
        params.put("sha1", CryptoUtils2.sha1Hex(secret));
        params.put("md5", CryptoUtils2.md5Hex(secret));
        params.put("loginType", loginType);
        params.put("clientId", "Android");
        // Captcha fields are added only when a captcha key is given.
        if (!TextUtils.isEmpty(captchaKey)) {
            params.put("captchaKey", captchaKey);
            params.put("captchaCode", captcha);
        }
        // clientTag is passed to postFormWithField under the name X-UA, apart from the form
        // parameters.
        return HttpUtils.postFormWithField(Constants.AUTHURL,"X-UA", clientTag, params);
    }

    private String signRequest(String clientId, String dsid, String secret,
                               String timestamp) {
        // The signed text ends with a comma: dsid d1, client c1 and ts 1000 give "d1,c1,1000,".
        String str = String.format("%s,%s,%s,", dsid, clientId, timestamp);
        Logger2.logDebug("str  :  " + str);
        return CryptoUtils2.hmacSha1Hex(secret, str);
    }

    private ChatInfo parseXsidResponse(String resp) {
        ChatInfo chatInfo = new ChatInfo();
        // The raw response is kept as the remark even when parsing fails.
        chatInfo.setRemark(resp);
        if (HttpUtils.failMessage.equals(resp)) {
            return chatInfo;
        }

        try {
            JSONObject jsonObject = new JSONObject(resp);
            // A missing errorCode becomes "noFound", while the login parser defaults to an empty
            // string.
            String errorCode = jsonObject.optString("errorCode", "noFound");
            String errorMessage = jsonObject.optString("errorMessage");
            chatInfo.setStatusCode(errorCode);
            chatInfo.setTitle(errorMessage);

            String xsid = null;
            long expiredTs = 0L;
            long syncMessageTime = 0L;

            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                xsid = data.optString("xsid", null);
                expiredTs = data.optLong("expiresIn", 0L);
                syncMessageTime = data.optLong("uts");
                JSONObject kickInfo = data.optJSONObject("kickInfo");
                // srcUa goes to parseExtra, or an empty string when kickInfo lacks it.
                if (kickInfo != null) {
                    String s = kickInfo.optString("srcUa", "");
                    chatInfo.parseExtra(s);
                }
                chatInfo.setChatId(xsid);
                chatInfo.setCreateTime(expiredTs);
                chatInfo.setUpdateTime(syncMessageTime);
            }
        } catch (JSONException localJSONException) {
        }
        return chatInfo;
    }

}
