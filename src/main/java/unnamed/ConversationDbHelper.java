/*
 * Reads and writes the per-owner conversation rows of the IMEConversation table and maps them onto
 * ChatMessageBatch objects. fillConversation is the shared row-to-object mapper: getConversations
 * and refreshConversation use it, and getConversation repeats the same column copy inline. The
 * static readers go through ChatDatabase.conversationDao rather than an instance, while the
 * instance methods use this helper's own database handles. A row is identified either by its id
 * (the update path of saveConversation) or by the ownerid/otherid pair (refresh, pin, mute,
 * lookup). The callbacks are invoked synchronously on the calling thread once the SQL has run.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * <p>
 * Database helper for conversations, stored in the table IMEConversation.
 * </p>
 */
public class ConversationDbHelper extends SQLiteOpenHelper {

    public ConversationDbHelper(Context context) {
        // Shares the database name and version in ImeDbConfig, so table creation and upgrades are
        // delegated to ChatDatabase rather than handled here.
        super(context, ImeDbConfig.DbName, null, ImeDbConfig.DbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ChatDatabase.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The common upgrade runs first; the toptime column is then added only for target versions
        // above 5, and only if it is missing, so running the upgrade again does not fail on a
        // duplicate column.
        ChatDatabase.upgradeTables(db, oldVersion, newVersion);
        if(newVersion>5){
            if(!ChatDatabase.isTableDefinedWith(db, "IMEConversation", "toptime"))
                db.execSQL("alter table IMEConversation add toptime integer default 0");
        }

    }

    /**
     * Returns the largest uts among the owner's conversations, or 0 when the owner has none,
     * because max() over no rows yields NULL and getLong reads NULL as 0.
     */
    public static long getMaxUts(String ownerid) {
        SQLiteDatabase db = ChatDatabase.conversationDao.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT max(uts) FROM IMEConversation WHERE ownerid=?", new String[] { ownerid });
        long maxuts = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                maxuts = cursor.getLong(0);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return maxuts;
    }

    /**
     * Expects the cursor to already sit on a row. A column is copied only when its string form is
     * non-empty, so NULL or empty columns leave the session's existing value untouched instead of
     * resetting it to 0. This is why refreshConversation can overlay a row onto a populated
     * session.
     */
    public static void fillConversation(Cursor cursor,ChatMessageBatch session) {
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("id")))) {
            session.id = cursor.getInt(cursor.getColumnIndex("id"));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("maxserverid")))) {
            session.maxServerId = cursor.getLong(cursor.getColumnIndex("maxserverid"));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("maxsyncid")))) {
            session.maxSyncId = cursor
                    .getLong(cursor.getColumnIndex("maxsyncid"));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("lastpackettime")))) {
            session.lastPacketTime = cursor.getLong(cursor
                    .getColumnIndex("lastpackettime"));
        }

        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("ownerid")))) {
            session.conversation.setOwnerid( cursor.getString(cursor
                    .getColumnIndex("ownerid")));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("otherid")))) {
            session.conversation.setOtherid(cursor.getString(cursor
                    .getColumnIndex("otherid")));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("syncmsgts")))) {
            session.conversation.setSyncmsgts(cursor.getLong(cursor
                    .getColumnIndex("syncmsgts")));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("readmaxid")))) {
            session.conversation.setReadmaxid(cursor.getLong(cursor
                    .getColumnIndex("readmaxid")));
        }
        if (!TextUtils.isEmpty(cursor
                .getString(cursor.getColumnIndex("display")))) {
            session.conversation.setDisplay(cursor.getInt(cursor
                    .getColumnIndex("display")));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("muted")))) {
            session.conversation.setMuted(cursor.getInt(cursor.getColumnIndex("muted")));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("fixedtop")))) {
            session.conversation.setFixedtop(cursor.getInt(cursor.getColumnIndex("fixedtop")));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("cts")))) {
            session.conversation.setCts(cursor.getLong(cursor.getColumnIndex("cts")));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("uts")))) {
            session.conversation.setUts(cursor.getLong(cursor.getColumnIndex("uts")));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("toptime")))) {
            session.topTime = cursor.getLong(cursor.getColumnIndex("toptime"));
        }
        if (!TextUtils.isEmpty(cursor.getString(cursor
                .getColumnIndex("lastsyncwithserver")))) {
            session.lastSyncWithServer = cursor.getLong(cursor.getColumnIndex("lastsyncwithserver"));
        }
    }

    /**
     * Pinned rows (higher fixedtop) come first and are then ordered by syncmsgts, newest first.
     * Rows whose otherid is NULL or empty are dropped, so the list can be shorter than the row
     * count.
     */
    public static ArrayList<ChatMessageBatch> getConversations(String ownerId) {
        ArrayList<ChatMessageBatch> mConversations = new ArrayList<>();
        SQLiteDatabase db = ChatDatabase.conversationDao.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT * FROM IMEConversation WHERE ownerid=? ORDER BY fixedtop DESC,syncmsgts DESC", new String[] { ownerId });
        // The null check on the cursor guards every iteration, so a null cursor simply yields an
        // empty list.
        while (cursor != null && cursor.moveToNext()) {
            ChatMessageBatch session = new ChatMessageBatch();
            fillConversation(cursor, session);
            if (!TextUtils.isEmpty(session.conversation.getOtherid())) {
                mConversations.add(session);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return mConversations;
    }

    /**
     * Called when a conversation operation has finished.
     */
    public static interface Callback{
        public void onComplete() ;
    }

    /**
     * Looks up the row by the session's own ownerid/otherid and overlays it onto the session. Only
     * the first matching row is used. If nothing matches, the session is left as it was, and the
     * callback still fires.
     */
    public void refreshConversation(ChatMessageBatch session,final Callback callback) {
        Cursor cursor = getWritableDatabase().rawQuery(
                "SELECT * FROM IMEConversation WHERE ownerid=? AND otherid=?", new String[] { session.conversation.getOwnerid(), session.conversation.getOtherid() });
        if (cursor != null && cursor.moveToNext()) {
            fillConversation(cursor, session);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    public void saveConversation(ChatMessageBatch session,final Callback callback) {
        // An id of 0 marks a session that has no row yet. The insert omits the id column and never
        // reads the new id back, so session.id stays 0 and only the inserted flag records the
        // write.
        if (session.id == 0) {
            // A NULL or empty ownerid or otherid is stored as an empty string rather than NULL, in
            // both branches.
            String ownerid = TextUtils.isEmpty(session.conversation.getOwnerid()) ? "" : session.conversation.getOwnerid();
            String otherid = TextUtils.isEmpty(session.conversation.getOtherid()) ? "" : session.conversation.getOtherid();
            getWritableDatabase().execSQL(
                    "INSERT OR REPLACE INTO IMEConversation(maxserverid,maxsyncid,lastpackettime,ownerid,otherid,syncmsgts,readmaxid,display,muted,fixedtop,cts,uts,lastsyncwithserver,toptime) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[] { session.maxServerId, session.maxSyncId,
                            session.lastPacketTime,
                            ownerid, otherid,
                            session.conversation.getSyncmsgts(),
                            session.conversation.getReadmaxid(), session.conversation.getDisplay(), session.conversation.getMuted(), session.conversation.getFixedtop(), session.conversation.getCts(), session.conversation.getUts(), session.lastSyncWithServer, session.topTime });
            session.inserted = true;
        } else {
            String ownerid = TextUtils.isEmpty(session.conversation.getOwnerid()) ? "" : session.conversation.getOwnerid();
            String otherid = TextUtils.isEmpty(session.conversation.getOtherid()) ? "" : session.conversation.getOtherid();
            getWritableDatabase().execSQL(
                    "UPDATE IMEConversation SET maxserverid=?,maxsyncid=?,lastpackettime=?,ownerid=?,otherid=?,syncmsgts=?,readmaxid=?,display=?,muted=?,fixedtop=?,cts=?,uts=?,lastsyncwithserver=?,toptime=? WHERE id=?",
                    new Object[] { session.maxServerId, session.maxSyncId,
                            session.lastPacketTime,
                            ownerid, otherid,
                            session.conversation.getSyncmsgts(),
                            session.conversation.getReadmaxid(), session.conversation.getDisplay(), session.conversation.getMuted(), session.conversation.getFixedtop(), session.conversation.getCts(), session.conversation.getUts(), session.lastSyncWithServer, session.topTime, session.id });
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Convenience overload that passes a no-op callback.
     */
    public void refreshConversation(ChatMessageBatch session ){
        refreshConversation(session, new Callback() {
            @Override
            public void onComplete() {

            }
        });
    }




    /**
     * Convenience overload that passes a no-op callback.
     */
    public void saveConversation(ChatMessageBatch session){
        saveConversation(session, new Callback() {
            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Writes fixedtop as 1 or 0 and stamps toptime with the current milliseconds, whether pinning
     * or unpinning. isTop must be non-null because it is unboxed.
     */
    public void setConversationTop(String ownerId,String otherId,Boolean isTop){
        int top = isTop ? 1 : 0;
        getWritableDatabase().execSQL(
                "UPDATE IMEConversation SET fixedtop=?,toptime=? WHERE ownerid=? AND otherid=?",
                new Object[] { String.valueOf(top), System.currentTimeMillis(), ownerId, otherId });
    }

    public void setConversationMuted(String ownerId,String otherId,Boolean isMuted){
        // The muted state is stored as -1, and unmuted as 0. isMuted must be non-null because it
        // is unboxed.
        int muted = isMuted ? -1 : 0 ;
        getWritableDatabase().execSQL(
                "UPDATE IMEConversation SET muted=? WHERE ownerid=? AND otherid=?",
                new String[] { String.valueOf(muted), ownerId, otherId });
    }

    /**
     * Reads the row where ownerid equals the first argument and otherid equals the second. If
     * several rows match, the last one wins, because each row overwrites the same session. If
     * nothing matches, a fresh ChatMessageBatch with default fields is returned.
     */
    public ChatMessageBatch getConversation(String conversationId, String userId) {
        ChatMessageBatch session = new ChatMessageBatch();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM IMEConversation WHERE ownerid=? AND otherid=?", new String[]{conversationId, userId});
        // Each pass applies the same non-empty-column copy that fillConversation performs, onto
        // the single session created above.
        while (cursor != null && cursor.moveToNext()) {
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("id")))) {
                session.id = cursor.getInt(cursor.getColumnIndex("id"));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("maxserverid")))) {
                session.maxServerId = cursor.getLong(cursor.getColumnIndex("maxserverid"));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("maxsyncid")))) {
                session.maxSyncId = cursor
                        .getLong(cursor.getColumnIndex("maxsyncid"));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("lastpackettime")))) {
                session.lastPacketTime = cursor.getLong(cursor
                        .getColumnIndex("lastpackettime"));
            }

            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("ownerid")))) {
                session.conversation.setOwnerid( cursor.getString(cursor
                        .getColumnIndex("ownerid")));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("otherid")))) {
                session.conversation.setOtherid(cursor.getString(cursor
                        .getColumnIndex("otherid")));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("syncmsgts")))) {
                session.conversation.setSyncmsgts(cursor.getLong(cursor
                        .getColumnIndex("syncmsgts")));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("readmaxid")))) {
                session.conversation.setReadmaxid(cursor.getLong(cursor
                        .getColumnIndex("readmaxid")));
            }
            if (!TextUtils.isEmpty(cursor
                    .getString(cursor.getColumnIndex("display")))) {
                session.conversation.setDisplay(cursor.getInt(cursor
                        .getColumnIndex("display")));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("muted")))) {
                session.conversation.setMuted(cursor.getInt(cursor.getColumnIndex("muted")));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("fixedtop")))) {
                session.conversation.setFixedtop(cursor.getInt(cursor.getColumnIndex("fixedtop")));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("cts")))) {
                session.conversation.setCts(cursor.getLong(cursor.getColumnIndex("cts")));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("uts")))) {
                session.conversation.setUts(cursor.getLong(cursor.getColumnIndex("uts")));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("toptime")))) {
                session.topTime = cursor.getLong(cursor.getColumnIndex("toptime"));
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("lastsyncwithserver")))) {
                session.lastSyncWithServer = cursor.getLong(cursor.getColumnIndex("lastsyncwithserver"));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return session;
    }
}
