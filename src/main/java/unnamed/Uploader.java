package unnamed;

import java.util.ArrayList;

/**
 * One stage of the usage statistics: the database stores events per session, the sender posts
 * them, and SessionUploader joins the two.
 */
public interface Uploader {

    void flush();

    void setSession(Session session);

    Session loadSession();

    void saveSession(Session session);

    /**
     * The result comes through callback rather than a return value, so an implementation can
     * finish on another thread.
     */
    void upload(ArrayList<Event> events, ResultCallback callback);

    /**
     * Told whether the events were stored or sent.
     */
    interface ResultCallback {
        void onResult(boolean success);
    }
}
