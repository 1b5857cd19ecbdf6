/*
 * Keeps sessions and unsent events in a single SQLite key/value table, with each value a
 * serialized blob. The key "sessions" holds a map of every registered session by id, and
 * "currentsession" holds the last saved session. "events" plus a session id holds that session's
 * events keyed by sequence number. SessionUploader registers sessions through setSession, stores
 * events through upload, reads batches with loadPendingEvents and clears them with removeEvents or
 * removeSession. Event and session updates read a whole map, change it and write it back.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StatisticsDatabase extends SQLiteOpenHelper implements Uploader {

    public StatisticsDatabase(Context context) {
        // Database file with schema version 1; onCreate builds the table on first open.
        super(context, "ime_statistics.db", null, 1);
    }

    /**
     * Session that new events are filed under; only setSession assigns it, and it is null until
     * then.
     */
    public Session currentSession;

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column only locates a key's row for updates; lookups go by k.
        String sql = "create table statistics (id integer primary key autoincrement,  k text, v text)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void flush() {

    }

    @Override
    public void setSession(Session session) {
        // A null or empty id is ignored entirely, leaving currentSession unchanged.
        if(TextUtils.isEmpty(session.id)) return;
        currentSession = session;

        // A missing sessions row starts a fresh map.
        HashMap<String,Session> sessions = new HashMap<String, Session>();
        HashMap<String, Session> readSessions = readSessions("sessions");
        if (readSessions != null) {
            sessions = readSessions;
        }
        // Registering the same id again replaces the stored session.
        sessions.put(session.id, session);

        writeSessions("sessions", sessions);
    }

    @Override
    public void upload(ArrayList<Event> events, ResultCallback callback) {
        for (Event event : events) {
            // Events with sequence 0 or less are skipped, so only events numbered by the caller
            // are stored.
            if (event.sequence <= 0) {
                continue;
            }

            // Without a current session the method returns early and the callback is never called.
            if (currentSession == null) {
                return;
            }

            String key = "events" + currentSession.id;

            HashMap<String, Event> allEvent = new HashMap<String, Event>();
            HashMap<String, Event> allEvent1 = readEventMap(key);
            if (allEvent1 != null) {
                allEvent = allEvent1;
            }
            // A repeated sequence overwrites. Example: sequence 3 under session id "abc" is stored
            // at key "eventsabc" as entry "3", and a second event with sequence 3 replaces it.
            allEvent.put(String.valueOf(event.sequence), event);

            writeEvents(key, allEvent);
        }

        // The callback must be non-null and is always told true.
        callback.onResult(true);
    }

    @Override
    public Session loadSession() {
        return readSession("currentsession");
    }

    @Override
    public void saveSession(Session session) {
        writeSession("currentsession", session);
    }

    // Uses the current session once it holds a full batch, otherwise the first other stored session
    public void loadPendingEvents(int batchSize, SessionUploader.SessionCallback callback) {
        // currentSession must be set, since its id builds the key. With batchSize 5 and only 4
        // events in the current session, the first other registered session is handed over
        // instead, even if it holds no events. When there is none, the callback gets null, null.
        HashMap<String, Event> eventMap = readEventMap(eventsKeyFor(currentSession));
        if (eventMap != null && eventMap.size() >= batchSize) {
            ArrayList<Event> events = eventsFor(currentSession, batchSize);
            if (callback != null) {
                callback.onLoaded(currentSession, events);
            }
        } else {
            Session previousSession = findPreviousSession();
            if (previousSession != null) {
                ArrayList<Event> events = eventsFor(previousSession, batchSize);
                if (callback != null) {
                    callback.onLoaded(previousSession, events);
                }
            } else if (callback != null) {
                callback.onLoaded(null, null);
            }
        }
    }

    public Session findPreviousSession() {
        HashMap<String, Session> sessionMap = readSessions("sessions");
        if (sessionMap != null) {
            // Returns whichever other session the HashMap iterator reaches first, so the choice
            // among several is arbitrary; currentSession must be non-null.
            Iterator<String> iterator = sessionMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equals(currentSession.id)) {
                    continue;
                } else {
                    return sessionMap.get(key);
                }
            }
        }

        return null;
    }

    public ArrayList<Event> eventsFor(Session session, int batchSize) {
        String key = eventsKeyFor(session);
        ArrayList<Event> events = new ArrayList<Event>();
        HashMap<String,Event> map = readEventMap(key);
        if (map != null) {
            int counter = 0;
            // Events come in HashMap key order, not by sequence, so a batch is not necessarily the
            // oldest events.
            Iterator<String> keys = map.keySet().iterator();
            while (keys.hasNext()) {
                String k = keys.next();
                events.add(map.get(k));
                counter += 1;

                if (batchSize > 0 && counter > batchSize) {
                    break;
                }
            }
        }
        return events;
    }

    public void removeEvents(ArrayList<Event> events, Session session) {
        String key = eventsKeyFor(session);
        HashMap<String,Event> map = readEventMap(key);
        if (map != null) {
            for (Event event : events) {
                map.remove(String.valueOf(event.sequence));
            }
            // The map is written back even when it ends up empty, so the row remains until
            // removeSession deletes it.
            writeEvents(key, map);
        }
    }

    public void removeSession(Session session) {
        // Drops the session's event row and then its entry in the sessions map.
        deleteByKey(eventsKeyFor(session));

        HashMap<String, Session> map = readSessions("sessions");
        if (map != null) {
            map.remove(session.id);
        }
        writeSessions("sessions", map);
    }

    public String eventsKeyFor(Session session) {
        return "events" + session.id;
    }

    public synchronized HashMap<String, Session> readSessions(String key) {
        String sql = "select * from statistics where k=?";
        HashMap<String,Session> map = null;
        // Only the first matching row is read; null is returned when the key has no row.
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{key});
        while (cursor != null && cursor.moveToNext()) {
            byte[] data = cursor.getBlob(cursor.getColumnIndex("v"));
            map = SerializationUtil.deserializeSessions(data);
            break;
        }

        if (cursor != null) {
            cursor.close();
        }
        return map;
    }

    public synchronized Session readSession(String key) {
        String sql = "select * from statistics where k=?";
        Session session = null;
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{key});
        while (cursor != null && cursor.moveToNext()) {
            byte[] data = cursor.getBlob(cursor.getColumnIndex("v"));
            session = SerializationUtil.deserializeSession(data);
            break;
        }

        if (cursor != null) {
            cursor.close();
        }
        return session;
    }

    public synchronized void writeSession(String key, Session s) {
        boolean exist = false;
        String sql = "select * from statistics where k=?";
        String id = "";
        // Each write looks up the key's existing row id first and updates that row, otherwise
        // inserts. A key written only through these methods therefore keeps a single row.
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{key});
        while (cursor != null && cursor.moveToNext()) {
            id = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
            exist = true;
            break;
        }
        if (cursor != null) {
            cursor.close();
        }
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", SerializationUtil.serializeSession(s));

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (exist) {
            db.update("statistics", cv, "id=?", new String[]{id});
        } else {
            db.insert("statistics", null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Closing after each write means the next access reopens the database through the helper.
        db.close();
    }

    public synchronized void writeSessions(String key, HashMap<String, Session> map) {
        boolean exist = false;
        String sql = "select * from statistics where k=?";
        String id = "";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{key});
        while (cursor != null && cursor.moveToNext()) {
            id = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
            exist = true;
            break;
        }
        if (cursor != null) {
            cursor.close();
        }
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", SerializationUtil.serializeSessions(map));

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (exist) {
            db.update("statistics", cv, "id=?", new String[]{id});
        } else {
            db.insert("statistics", null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public synchronized void writeEvents(String key, HashMap<String, Event> events) {
        boolean exist = false;
        String sql = "select * from statistics where k=?";
        String id = "";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{key});
        while (cursor != null && cursor.moveToNext()) {
            id = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
            exist = true;
            break;
        }
        if (cursor != null) {
            cursor.close();
        }
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", SerializationUtil.serializeEvents(events));

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (exist) {
            db.update("statistics", cv, "id=?", new String[]{id});
        } else {
            db.insert("statistics", null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public synchronized HashMap<String,Event> readEventMap(String k) {
        String sql = "select * from statistics where k=?";
        HashMap<String,Event> map = null;
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{k});
        while (cursor != null && cursor.moveToNext()) {
            byte[] data = cursor.getBlob(cursor.getColumnIndex("v"));
            map = SerializationUtil.deserializeEvents(data);
            break;
        }

        if (cursor != null) {
            cursor.close();
        }
        return map;
    }

    public synchronized void deleteByKey(String key) {
        String sql = "DELETE FROM statistics WHERE k=?";
        // Deletes every row with the key; unlike the write methods it uses no transaction and does
        // not close the database.
        getWritableDatabase().execSQL(sql, new Object[]{key});
    }

}
