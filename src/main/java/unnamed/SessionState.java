/*
 * A process-wide singleton, created eagerly behind a private constructor. It holds a session
 * token, which is null until set, and an active flag, which is false until set.
 */
package unnamed;

public class SessionState {
    private static final SessionState instance = new SessionState();

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private String token;
    private boolean active;

    public static SessionState getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public boolean isActive() {
        return active;
    }

    private SessionState() {
    }
}
