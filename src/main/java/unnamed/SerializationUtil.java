/*
 * Each public method hands its value to one private serialize or deserialize helper, and the
 * deserializers cast whatever object comes back to the expected type.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Java serialization of the statistics' sessions and events to the blobs StatisticsDatabase
 * stores. A blob that can't be read gives null.
 */
public class SerializationUtil {

    public static byte[] serializeSession(Session session) {
        return serialize(session);
    }

    public static Session deserializeSession(byte[] data) {
        // A null from deserialize casts to null, but a blob holding another type throws
        // ClassCastException here, outside the helper's catch.
        return (Session) deserialize(data);
    }

    public static byte[] serializeSessions(HashMap<String, Session> sessions) {
        return serialize(sessions);
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Session> deserializeSessions(byte[] data) {
        // The cast is unchecked, so a map with other key or value types passes here and fails only
        // when an entry is read.
        return (HashMap<String, Session>) deserialize(data);
    }

    public static byte[] serializeEvents(HashMap<String, Event> events) {
        return serialize(events);
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Event> deserializeEvents(byte[] data) {
        return (HashMap<String, Event>) deserialize(data);
    }

    private static byte[] serialize(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the stream's buffered block data, so the bytes taken next are
            // complete.
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            // Any failure, including an object that is not serializable, is printed and turned
            // into null, which callers have to check before storing.
            e.printStackTrace();
            return null;
        }
    }

    private static Object deserialize(byte[] data) {
        try {
            // A null array throws inside the try and gives null, and so does data too short for
            // the stream header.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
