package unnamed;

import java.io.Serializable;
import java.util.UUID;

/**
 * A statistics session: the events stored under one id are sent together with its user, network
 * and location. It takes the user and location EventTracker last heard of.
 */
public class Session implements Serializable {

    /**
     * No serialVersionUID is declared, so changing these fields changes the computed one, and
     * older stored blobs then read as null.
     */
    public String id;
    public String sid;
    /**
     * These initializers read EventTracker at construction time, including inside createNext, so
     * each session captures the values current at that moment.
     */
    public String uid = EventTracker.userJid;
    public String usource;
    public String network;
    public double lat = EventTracker.latitude;
    public double lng = EventTracker.longitude;

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static String generateSid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The session that follows this one keeps its sid and user source; the caller sets a new id.
     */
    public Session createNext() {
        Session next = new Session();
        // Only sid and usource are copied; id and network stay null.
        next.sid = sid;
        next.usource = usource;
        return next;
    }
}
