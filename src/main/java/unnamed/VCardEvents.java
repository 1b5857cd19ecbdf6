/*
 * Event holders posted on the session handle: one carries a jid, the other a user record.
 */
package unnamed;

public class VCardEvents {

    public static class JidEvent {
        public String jid;
    }

    public static class UserEvent {
        public UserInfo2 user;
    }
}
