/*
 * Serializable record of one tracked event, with a factory for the system app-start event.
 */
package unnamed;

import java.io.Serializable;

public class Event implements Serializable {
    public String event;
    public String type;
    public String label;
    public int createdAt;
    public int sequence;

    public static Event createAppStartedEvent() {
        Event event = new Event();
        event.event = "app_started";
        event.type = "sys";
        // Unix time in seconds, narrowed to int.
        event.createdAt = (int) (System.currentTimeMillis() / 1000);
        return event;
    }
}
