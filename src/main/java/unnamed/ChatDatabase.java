/*
 * Holds process-wide static database helpers and defines the SQLite schema for the messaging
 * store. The constructor fills every static helper from appContext, so appContext must be set
 * before any instance is created. isInitialized reports readiness by checking appContext and the
 * message-packet helper. createTables issues CREATE ... IF NOT EXISTS statements for nine tables
 * and their indexes, and isTableDefinedWith checks whether a table's stored DDL contains a given
 * fragment.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ChatDatabase {
    public static ChatDatabase instance = null;
    /**
     * Must be assigned before new ChatDatabase(), because each helper except configDao is built
     * with this context.
     */
    public static Context appContext = null;


    /**
     * Callers reach each helper through its static field, and the declared type, not the field
     * name, decides which helper it holds; for example, userDao holds a VCardDbHelper.
     */
    public static MessagePacketDatabase messagePacketDao = null;
    public static ConversationDbHelper conversationDao = null;
    public static NoticeLoader configDao = null;
    public static UserDbHelper groupDao = null;
    public static GroupDatabaseHelper groupNoticeDao = null;
    public static VCardDbHelper userDao = null;
    public static OrgMemberDbHelper vCardDao = null;

    public static GroupNoticeDbHelper orgDao = null;
    public static RoomConfigDbHelper roomConfigDao = null;
    public static TokenDbHelper groupMemberDao = null;

    /**
     * Every call replaces all ten static helpers with new objects, so references to the earlier
     * helpers held elsewhere are no longer the shared ones.
     */
    public ChatDatabase() {

            messagePacketDao = new MessagePacketDatabase(appContext);
            conversationDao = new ConversationDbHelper(appContext);
            configDao = new NoticeLoader();
            groupDao = new UserDbHelper(appContext);
            groupNoticeDao = new GroupDatabaseHelper(appContext);
            userDao = new VCardDbHelper(appContext);
            vCardDao = new OrgMemberDbHelper(appContext);
            orgDao = new GroupNoticeDbHelper(appContext);
            roomConfigDao = new RoomConfigDbHelper(appContext);
            groupMemberDao = new TokenDbHelper(appContext);
        }


    /**
     * The IF NOT EXISTS clauses let this run against a database that already has the schema
     * without raising errors.
     */
    public static void createTables(SQLiteDatabase dbInstance) {
        // SQLite ignores size arguments such as integer(13,0) and gives those columns INTEGER
        // affinity. Because of the unique index on jid below, inserting a second row with an
        // existing jid fails rather than replacing it.
        dbInstance.execSQL("CREATE TABLE IF NOT EXISTS IMEUser ("
                + "'id' INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "'jid' TEXT NOT NULL,"
                + "'photoUrl' TEXT,"
                + "'thumbUrl' TEXT,"
                + "'username' TEXT,"
                + "'xsid' TEXT,"
                + "'nickname' TEXT,"
                + "'signature' TEXT,"
                + "'type' TEXT,"
                + "'email' TEXT,"
                + "'mobile' TEXT," +
                "'tag' INTEGER,"
                + "'version' integer(13,0),"
                + "'pinyin' TEXT, "
                + "'firstletter' TEXT, "
                + "'remark' TEXT)");
        dbInstance.execSQL("CREATE UNIQUE INDEX if not exists select_jid_idx ON IMEUser(jid)");
        dbInstance.execSQL("CREATE INDEX if not exists select_nickname_idx ON IMEUser(nickname)");
        dbInstance.execSQL("CREATE INDEX if not exists select_signature_idx ON IMEUser(signature)");
        dbInstance.execSQL("CREATE INDEX if not exists select_email_idx ON IMEUser(email)");
        dbInstance.execSQL("CREATE INDEX if not exists select_mobile_idx ON IMEUser(mobile)");

        // dealedState has a default of 0, so inserts that omit it start at 0. The unique index
        // below rejects a repeated (peerid, serverid, cts) triple. SQLite treats NULLs as distinct
        // in unique indexes, though, so rows with a null serverid never collide.
        dbInstance.execSQL("CREATE TABLE if not exists 'IMEMessagePacket' (" +
                "'id' INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "'peerid' text," +
                "'text' text," +
                "'srcid' text NOT NULL," +
                "'dstid' text NOT NULL," +
                "'packettype' integer NOT NULL," +
                "'bodytype' integer NOT NULL," +
                "'srccts' integer(13,0)," +
                "'cts' integer(13,0)," +
                "'serverid' integer(20,0)," +
                "'random' text," +
                "'srcdeviceid' text," +
                "'lastsyncwithserver' integer(13,0)," +
                "'uts' integer(13,0)," +
                "'thumbnailsize' text," +
                "'bodyurl' text," +
                "'status' integer," +
                "'sendStatus' integer," +
                "'voiceStatus' integer," +
                "'body' blob,"
                + "'dealedState' integer not null default 0"
                + ")");
        dbInstance.execSQL("CREATE UNIQUE INDEX if not exists select_unique_idx ON IMEMessagePacket(peerid,serverid,cts)");
        dbInstance.execSQL("CREATE INDEX if not exists select_peer_idx ON IMEMessagePacket(peerid)");
        dbInstance.execSQL("CREATE INDEX if not exists select_serverid_idx ON IMEMessagePacket(serverid)");
        dbInstance.execSQL("CREATE INDEX if not exists select_srccts_idx ON IMEMessagePacket(cts)");
        dbInstance.execSQL("CREATE INDEX if not exists select_random_idx ON IMEMessagePacket(random)");
        dbInstance.execSQL("CREATE INDEX if not exists select_bodytype_idx ON IMEMessagePacket(peerid,bodytype)");

        // The unique index on (ownerid, otherid) below keeps at most one conversation row per
        // owner and peer pair.
        dbInstance.execSQL("CREATE TABLE if not exists IMEConversation (" +
                "'id' integer NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "'maxserverid' integer(20,0)," +
                "'maxsyncid' integer," +
                "'lastpackettime' integer(13,0)," +
                "'ownerid' text," +
                "'otherid' text," +
                "'syncmsgts' integer(13,0)," +
                "'readmaxid' integer(20,0)," +
                "'display' integer," +
                "'muted' integer," +
                "'fixedtop' integer," +
                "'cts' integer(13,0)," +
                "'uts' integer(13,0)," +
                "'lastsyncwithserver' integer,"+
                "'toptime' integer)");

        dbInstance.execSQL("CREATE UNIQUE INDEX if not exists select_ownerother_idx ON IMEConversation(ownerid,otherid)");
        dbInstance.execSQL("CREATE INDEX if not exists select_syncmsgts_idx ON IMEConversation(syncmsgts)");
        dbInstance.execSQL("CREATE INDEX if not exists select_lasttime_idx ON IMEConversation(lastpackettime)");
        dbInstance.execSQL("CREATE INDEX if not exists select_owner_idx ON IMEConversation(ownerid)");
        dbInstance.execSQL("CREATE INDEX if not exists select_other_idx ON IMEConversation(otherid)");

        // UNIQUE ON CONFLICT REPLACE on groupjid means inserting an existing groupjid deletes the
        // old row and inserts a new one with a new _id, instead of failing. IMEGroupNotice,
        // IMERoomConfig and IMEVCard use the same clause on their key column.
        dbInstance.execSQL("CREATE TABLE IF NOT EXISTS IMEGroup ('_id' integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "'groupjid' TEXT UNIQUE ON CONFLICT REPLACE NOT NULL,"
                + "'name' TEXT,"
                + "'firstletter' TEXT,"
                + "'description' TEXT,"
                + "'photoUrl' TEXT,"
                + "'thumbUrl' TEXT,"
                + "'category' INTEGER,"
                + "'joinStatus' INTEGER,"
                + "'isDeleted' INTEGER)");
        // This table has no unique constraint, so the same groupjid and jid pair can be stored
        // more than once.
        dbInstance.execSQL("CREATE TABLE IF NOT EXISTS IMEGroupMember ('id' integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "'groupjid' TEXT,"
                + "'jid' TEXT,"
                + "'name' TEXT,"
                + "'markname' TEXT,"
                + "'username' TEXT,"
                + "'account' TEXT,"
                + "'firstletter' TEXT,"
                + "'allletter' TEXT,"
                + "'role' INTEGER)");
        dbInstance.execSQL("CREATE TABLE IF NOT EXISTS IMEGroupNotice ('_id' integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "'notice_id' TEXT UNIQUE ON CONFLICT REPLACE NOT NULL,"
                + "'groupjid' TEXT,"
                + "'author' TEXT,"
                + "'notice_time' INTEGER,"
                + "'notice_title' TEXT,"
                + "'notice_content' TEXT)");
        dbInstance.execSQL("CREATE TABLE IF NOT EXISTS IMERoomConfig ('_id' integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "'room_id' TEXT UNIQUE ON CONFLICT REPLACE NOT NULL,"
                + "'istop' INTEGER,"
                + "'isdisturb' INTEGER)");
        dbInstance.execSQL("CREATE TABLE IF NOT EXISTS IMEVCard ("
                + "'_id' integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "'jid' TEXT UNIQUE ON CONFLICT REPLACE NOT NULL,"
                + "'username' TEXT,"
                + "'photoUrl' TEXT,"
                + "'thumbUrl' TEXT,"
                + "'email' TEXT,"
                + "'mobile' TEXT,"
                + "'signature' TEXT,"
                + "'gender' TEXT,"
                + "'idPath' TEXT,"
                + "'orgName' TEXT,"
                + "'status' INTEGER,"
                + "'parentId' TEXT)");
        // No unique constraint is declared here either, so repeated inserts add rows.
        dbInstance.execSQL("CREATE TABLE IF NOT EXISTS IMEOrg ("
                + "'_id' integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "'current_org_id' TEXT ,"
                + "'child_id' TEXT,"
                + "'type' INTEGER,"
                + "'name' TEXT,"
                + "'jid' TEXT)");

    }

    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The check is true once appContext is set and the constructor has assigned messagePacketDao;
     * the other helpers are not checked.
     */
    public static boolean isInitialized() {
        return appContext != null && messagePacketDao != null;
    }

    /**
     * Matches the sqlite_master row named table whose CREATE text contains definition. For
     * example, ("IMEMessagePacket", "dealedState") returns true when that column appears in the
     * stored statement. SQLite's LIKE ignores ASCII case, and % or _ inside definition act as
     * wildcards. Any exception yields false.
     */
    public static boolean isTableDefinedWith(SQLiteDatabase database, String table, String definition) {
        Cursor cursor = null;
        try {
            String sql = "select * from sqlite_master where name = ? and sql like ?";
            cursor = database.rawQuery(sql, new String[] { table, "%" + definition + "%" });

            return cursor != null && cursor.getCount() > 0 && cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The cursor is closed on every path, including after a return or an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
