/*
 * Current user's session: a protobuf user builder plus profile fields. The session id is handled
 * in two places. hasXsid checks the builder's copy, while getStoredXsid and saveXsid read and
 * write the SessionManager credential store.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEUser;

public class UserSession2 {
    public String token = "";
    public PIMEUser.User.Builder userBuilder;
    public Boolean enabled = true;
    public String email;
    public String avatarUrl; //头像
    public String phone;
    public int status;
    public String displayName;
    /**
     * The jid of the chat the user last sent to.
     */
    public String activeChatId;
    public String tag;

    public UserSession2() {
        this.userBuilder = PIMEUser.User.newBuilder();
    }

    public boolean hasXsid() {
        // Looks only at the in-memory builder, not at the value kept by SessionManager.
        return !TextUtils.isEmpty(this.userBuilder.getXsid()) && this.userBuilder.getXsid().length() > 0;
    }

    public String getStoredXsid() {
        return SessionManager.getInstance().getCredential(SessionManager.CredentialType.XSID);
    }

    public void setXsid(String xsid)
    {
        // Saves with an id of 0.
        this.saveXsid(xsid, 0L);
    }

    public void saveXsid(String xsid, long id) {
        SessionManager.getInstance().setCredential(SessionManager.CredentialType.XSID, xsid, id);
    }
}
