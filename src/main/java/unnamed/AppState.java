/*
 * Holds a lazily created shared instance with a mutable label, plus a static session handle that
 * is set and read independently of that instance.
 */
package unnamed;

public class AppState {
    private static AppState instance = null;

    public String label = "";
    private static SessionHandle sessionHandle = null;

    public static AppState getInstance() {
        if (instance == null)
            instance = new AppState();
        return instance;
    }

    @Deprecated
    public static SessionHandle getSessionHandle() {
        return sessionHandle;
    }

    public static void setSessionHandle(SessionHandle sess) {
        sessionHandle = sess;
    }
}
