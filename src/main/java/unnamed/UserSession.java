/*
 * Lazily created single holder for the current user's id, name, avatar bytes and online flag,
 * whose public fields callers set and read directly.
 */
package unnamed;

public class UserSession {
    private static UserSession instance;
    public String userId;
    public String userName;
    public byte[] avatar;
    public boolean online;

    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }
}
