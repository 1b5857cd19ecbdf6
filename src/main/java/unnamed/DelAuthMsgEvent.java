package unnamed;

/**
 * Posted when one friend-request message has been deleted on the server; its fields name the
 * request as the invites list holds it.
 */
public class DelAuthMsgEvent {
    public String jid;
    public String photoUrl;
    public String sortFlag;

    /**
     * The values are kept exactly as given, null included; nothing is checked here.
     */
    public DelAuthMsgEvent(String jid, String photoUrl, String sortFlag) {
        this.jid = jid;
        this.photoUrl = photoUrl;
        this.sortFlag = sortFlag;
    }
}
