/*
 * A plain bean for a user's account fields, with two readiness checks that differ in how many
 * fields they demand.
 */
package unnamed;

public class UserProfile {
    private String userId;
    private String sessionId;
    private String jid;
    private String username;
    private String nickname;
    private int accountType;
    /**
     * Both checks accept only the string "0" as a good status; null or any other value fails them.
     */
    private String status;
    private String mobile;
    private String signature;
    private String email;
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Needs userId, sessionId, jid, username, nickname and signature all non-null, plus status
     * "0". Mobile, email, accountType and enabled are not consulted, and an empty string still
     * counts as present.
     */
    public boolean isLoggedIn() {
        return userId != null && sessionId != null && jid != null && username != null
                && nickname != null && signature != null && "0".equals(status);
    }
    /**
     * A looser check than isLoggedIn that needs only status "0", nickname and jid. A profile can
     * pass this yet fail isLoggedIn when, for example, signature is null.
     */
    public boolean hasRequiredInfo() {
        return "0".equals(status) && nickname != null && jid != null;

    }
}
