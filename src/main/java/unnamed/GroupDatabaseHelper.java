/*
 * Stores chat groups and their members in the local SQLite database and reads them back. Groups
 * arrive as protobuf group messages wrapped in GroupInfo and are flattened into IMEGroup rows, and
 * readGroup rebuilds the message from whatever columns a cursor holds. Members travel as
 * ContactEntry objects whose fields are reused for member columns: pinyin holds the group jid,
 * name the member jid, email the nickname, phone markname, remark username, avatar account,
 * sortKey firstletter, sortLetter allletter and sortType the role. The batch writers wrap their
 * inserts in one transaction, while single-row writers and deleteGroup issue separate statements.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the framework opens the database named in ImeDbConfig and runs
 * onCreate or onUpgrade as needed before the first getReadableDatabase or getWritableDatabase call
 * returns; every method here gets its database that way.
 */
public class GroupDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Role codes written to the IMEGroupMember role column and matched by getMembersByRole;
     * ROLE_MEMBER is also the column default added in onUpgrade, so member rows that existed
     * before the column was added read back with role 0.
     */
    public static int ROLE_OWNER = 1;
    public static int ROLE_ADMIN = 2;
    public static int ROLE_MEMBER = 0;

    public GroupDatabaseHelper(Context context) {
        // Name and version come from ImeDbConfig; a stored version lower than DbVersion is what
        // makes the framework call onUpgrade on an existing database.
        super(context, ImeDbConfig.DbName, null, ImeDbConfig.DbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table creation for a fresh database is delegated to ChatDatabase; the alter statements
        // in onUpgrade run only on an upgrade, never here.
        ChatDatabase.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Shared tables are upgraded first, then the group columns are added below, each step
        // guarded by a column check so running it against an already altered table does not fail
        // on a duplicate column.
        ChatDatabase.upgradeTables(db, oldVersion, newVersion);
        if (newVersion > 3) {
            // Each table is probed separately; IMEGroup gains only the firstletter column.
            if (!ChatDatabase.isTableDefinedWith(db, "IMEGroup", "firstletter")) {
                db.execSQL("alter table IMEGroup add firstletter TEXT");
            }
            // markname serves as the marker for all six member columns: if it exists none are
            // added, and if it is missing all six are added, so they are expected to be present or
            // absent together.
            if (!ChatDatabase.isTableDefinedWith(db, "IMEGroupMember", "markname")) {
                // Built from ROLE_MEMBER, so the statement adds role with default 0 and every
                // existing member row takes that value when the column is created.
                String update1 = "alter table IMEGroupMember add role INTEGER default " + ROLE_MEMBER;

                db.execSQL("alter table IMEGroupMember add markname TEXT");
                db.execSQL("alter table IMEGroupMember add username TEXT");
                db.execSQL("alter table IMEGroupMember add account TEXT");
                db.execSQL("alter table IMEGroupMember add firstletter TEXT");
                db.execSQL("alter table IMEGroupMember add allletter TEXT");
                db.execSQL(update1);
            }

        }
    }

    /**
     * save groups to local SQLite; a failed insert rolls back the whole batch
     */
    public boolean saveGroups(ArrayList<GroupInfo> groups) {
        boolean result = true;
        // A null or empty list writes nothing and returns false, the same value a failed write
        // returns.
        if (groups != null && groups.size() > 0) {
            SQLiteDatabase db = null;
            try {
                long revalue;
                db = getWritableDatabase();
                String sql = "INSERT OR REPLACE INTO IMEGroup(groupjid,name,firstletter,description,photoUrl,thumbUrl,category,joinStatus,isDeleted) VALUES(?,?,?,?,?,?,?,?,?)";
                // One compiled statement is rebound for every group, so each loop pass binds all
                // nine parameters, either with a value or with NULL.
                SQLiteStatement mInsertStat = db.compileStatement(sql);
                // All inserts share one transaction: an early return or an exception skips
                // setTransactionSuccessful, so endTransaction in the finally block rolls back
                // every row of the batch.
                db.beginTransaction();
                for (GroupInfo info : groups) {
                    PIMEGroup.Group group = info.detail.getGroup();
                    // Groups whose jid is empty or only whitespace are skipped silently and do not
                    // make the method fail.
                    if (TextUtils.isEmpty(group.getGroupJid()) || group.getGroupJid().trim().length() == 0) {
                        continue;
                    }
                    mInsertStat.bindString(1, group.getGroupJid());
                    // Unset optional protobuf fields are stored as SQL NULL, whereas saveGroup
                    // stores empty strings for them.
                    if (group.hasName()) {
                        mInsertStat.bindString(2, group.getName());
                    } else {
                        mInsertStat.bindNull(2);
                    }
                    if (!TextUtils.isEmpty(info.firstLetter)) {
                        mInsertStat.bindString(3, info.firstLetter);
                    } else {
                        mInsertStat.bindNull(3);
                    }
                    if (group.hasDescription()) {
                        mInsertStat.bindString(4, group.getDescription());
                    } else {
                        mInsertStat.bindNull(4);
                    }
                    if (group.hasBigAvatar()) {
                        mInsertStat.bindString(5, group.getBigAvatar());
                    } else {
                        mInsertStat.bindNull(5);
                    }
                    if (group.hasSmallAvatar()) {
                        mInsertStat.bindString(6, group.getSmallAvatar());
                    } else {
                        mInsertStat.bindNull(6);
                    }
                    // The three numeric fields are always bound; an unset field binds the protobuf
                    // default value.
                    mInsertStat.bindLong(7, group.getCategory());
                    mInsertStat.bindLong(8, group.getJoinStatus());
                    mInsertStat.bindLong(9, group.getIsDeleted());
                    // INSERT OR REPLACE replaces an existing row that conflicts on a uniqueness
                    // constraint instead of failing; executeInsert returns -1 on failure, which
                    // aborts and rolls back the whole batch.
                    revalue = mInsertStat.executeInsert();
                    if (revalue < 0) {
                        return false;
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (db != null) {
                    try {
                        // endTransaction is called only when a database was obtained, and any
                        // exception it throws is printed rather than passed on.
                        db.endTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } else {
            result = false;
        }
        return result;

    }

    /**
     * mark group as deleted
     *
     * @param groupJid
     */
    public void markGroupDeleted(String groupJid) {
        if (!TextUtils.isEmpty(groupJid)) {
            // Soft delete: the row stays and only isDeleted becomes 1, so getAllGroups and
            // getGroup still return it; a null or empty jid makes the call do nothing.
            getWritableDatabase().execSQL("update IMEGroup set isDeleted=? where groupjid=?", new Object[]{1, groupJid});
        }
    }

    /**
     * Single-group counterpart of saveGroups that writes without an explicit transaction and
     * reports no result; a null GroupInfo, a null group or a blank jid makes it return without
     * writing.
     */
    public void saveGroup(GroupInfo gi) {
        if (gi != null) {
            PIMEGroup.Group group = gi.detail.getGroup();
            if (group == null || TextUtils.isEmpty(group.getGroupJid()) || group.getGroupJid().trim().length() == 0) {
                return;
            }
            String groupJid = group.getGroupJid();
            // Absent text fields become empty strings instead of NULL; readGroup skips empty
            // values, so both forms read back as unset fields.
            String groupName = TextUtils.isEmpty(group.getName()) ? "" : group.getName();
            String description = TextUtils.isEmpty(group.getDescription()) ? "" : group.getDescription();
            String bigAvatar = TextUtils.isEmpty(group.getBigAvatar()) ? "" : group.getBigAvatar();
            String smallAvatar = TextUtils.isEmpty(group.getSmallAvatar()) ? "" : group.getSmallAvatar();
            String firstLetter = TextUtils.isEmpty(gi.firstLetter) ? "" : gi.firstLetter;

            String sql = "INSERT OR REPLACE INTO IMEGroup(groupjid,name,firstletter,description,photoUrl,thumbUrl,category,joinStatus,isDeleted) VALUES(?,?,?,?,?,?,?,?,?)";
            // The numeric getters are passed as boxed ints, which execSQL binds as integers.
            getWritableDatabase().execSQL(sql, new Object[]{groupJid, groupName, firstLetter, description, bigAvatar, smallAvatar, group.getCategory(), group.getJoinStatus(), group.getIsDeleted()});
        }
    }

    /**
     * Upserts one member: an update keyed on the groupJid argument and entry.name runs first, and
     * only when it changes no row is the same value set inserted.
     */
    public void saveGroupMember(String groupJid, ContactEntry entry) {
        ContentValues values = new ContentValues();
        values.put("groupjid", entry.pinyin);
        values.put("jid", entry.name);
        values.put("name", entry.email);
        values.put("markname", entry.phone);
        values.put("username", entry.remark);
        values.put("account", entry.avatar);
        values.put("firstletter", entry.sortKey);
        values.put("allletter", entry.sortLetter);
        values.put("role", entry.sortType);
        // update returns the number of rows changed; 0 means no row matched the group and member
        // jid, which triggers the insert below.
        int rows = getWritableDatabase().update("IMEGroupMember", values, " groupjid=? and jid=? ", new String[]{groupJid, entry.name});
        if (rows == 0) {
            getWritableDatabase().insert("IMEGroupMember", null, values);
        }
    }

    /**
     * save group members; a failed insert rolls back the whole batch
     *
     * @param groupJid
     * @param entries  group members
     * @param isClear  clear old datas
     */
    public boolean saveGroupMembers(String groupJid, ArrayList<ContactEntry> entries, boolean isClear) {
        boolean result = true;
        if (entries != null && entries.size() > 0) {
            SQLiteDatabase db = null;
            try {
                long revalue;
                db = getWritableDatabase();
                String sql = "INSERT INTO IMEGroupMember(groupjid,jid,name,markname,username,account,firstletter,allletter,role) VALUES(?,?,?,?,?,?,?,?,?)";
                SQLiteStatement mInsertStat = db.compileStatement(sql);
                String sql_clear = "delete from IMEGroupMember where groupjid=?";
                SQLiteStatement mClearStat = db.compileStatement(sql_clear);
                String sql_delete = "delete from IMEGroupMember where groupjid=? and jid=?";
                SQLiteStatement mDeleteStat = db.compileStatement(sql_delete);
                db.beginTransaction();
                // With isClear and a non-empty groupJid, all stored members of the group are
                // deleted inside the same transaction, so the list replaces the membership; if a
                // later insert fails, this deletion is rolled back too.
                if (!TextUtils.isEmpty(groupJid) && isClear) {
                    mClearStat.bindString(1, groupJid);
                    mClearStat.execute();
                }
                for (ContactEntry mem : entries) {
                    // An empty groupJid skips every entry, so nothing is written yet the method
                    // returns true; entries with an empty member jid are skipped one by one.
                    if (TextUtils.isEmpty(groupJid) || TextUtils.isEmpty(mem.name)) {
                        continue;
                    }
                    // Deleting by group and member jid before the plain INSERT makes it act as an
                    // upsert, so a member listed twice ends up as one row holding the later
                    // entry's values.
                    mDeleteStat.bindString(1, groupJid);
                    mDeleteStat.bindString(2, mem.name);
                    mInsertStat.bindString(1, groupJid);
                    mInsertStat.bindString(2, mem.name);
                    // Empty text is stored as NULL, matching how saveGroups treats absent fields.
                    if (!TextUtils.isEmpty(mem.email)) {
                        mInsertStat.bindString(3, mem.email);
                    } else {
                        mInsertStat.bindNull(3);
                    }

                    if (!TextUtils.isEmpty(mem.phone)) {
                        mInsertStat.bindString(4, mem.phone);
                    } else {
                        mInsertStat.bindNull(4);
                    }

                    if (!TextUtils.isEmpty(mem.remark)) {
                        mInsertStat.bindString(5, mem.remark);
                    } else {
                        mInsertStat.bindNull(5);
                    }

                    if (!TextUtils.isEmpty(mem.avatar)) {
                        mInsertStat.bindString(6, mem.avatar);
                    } else {
                        mInsertStat.bindNull(6);
                    }

                    if (!TextUtils.isEmpty(mem.sortKey)) {
                        mInsertStat.bindString(7, mem.sortKey);
                    } else {
                        mInsertStat.bindNull(7);
                    }
                    if (!TextUtils.isEmpty(mem.sortLetter)) {
                        mInsertStat.bindString(8, mem.sortLetter);
                    } else {
                        mInsertStat.bindNull(8);
                    }

                    // sortType carries the role code, for example ROLE_ADMIN binds 2.
                    mInsertStat.bindLong(9, mem.sortType);
                    // The delete runs before the insert so the insert never meets the member's old
                    // row.
                    mDeleteStat.execute();
                    revalue = mInsertStat.executeInsert();
                    if (revalue < 0) {
                        return false;
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Reads the cursor from its current position to the end, turns each row into a GroupInfo
     * appended to list when list is non-null, and returns the last one built, or null for a null
     * or empty cursor. A column missing from the result leaves its field unset, and empty text
     * counts as missing. An exception stops the loop, is printed, and leaves the rows read so far
     * in list.
     */
    private GroupInfo readGroup(ArrayList<GroupInfo> list, Cursor cursor) {
        GroupInfo gi = null;
        try {
            while (cursor != null && cursor.moveToNext()) {
                int index;
                PIMEGroup.Group.Builder group = PIMEGroup.Group.newBuilder();
                index = cursor.getColumnIndex("groupjid");
                if (index != -1) {
                    String groupJid = cursor.getString(index);
                    if (!TextUtils.isEmpty(groupJid)) {
                        group.setGroupJid(groupJid);
                    }
                }
                index = cursor.getColumnIndex("name");
                if (index != -1) {
                    String name = cursor.getString(index);
                    if (!TextUtils.isEmpty(name)) {
                        group.setName(name);
                    }
                }

                index = cursor.getColumnIndex("description");
                if (index != -1) {
                    String desc = cursor.getString(index);
                    if (!TextUtils.isEmpty(desc)) {
                        group.setDescription(desc);
                    }
                }

                // photoUrl feeds bigAvatar and thumbUrl feeds smallAvatar, mirroring the bindings
                // in saveGroups.
                if (cursor.getColumnIndex("photoUrl") != -1) {
                    String bigUrl = cursor.getString(cursor.getColumnIndex("photoUrl"));
                    if (!TextUtils.isEmpty(bigUrl)) {
                        group.setBigAvatar(bigUrl);
                    }
                }
                index = cursor.getColumnIndex("thumbUrl");
                if (index != -1) {
                    String smallUrl = cursor.getString(index);
                    if (!TextUtils.isEmpty(smallUrl)) {
                        group.setSmallAvatar(smallUrl);
                    }
                }
                index = cursor.getColumnIndex("category");
                if (index != -1) {
                    int category = cursor.getInt(index);
                    group.setCategory(category);
                }

                index = cursor.getColumnIndex("joinStatus");
                if (index != -1) {
                    int joinStatus = cursor.getInt(index);
                    group.setJoinStatus(joinStatus);
                }

                index = cursor.getColumnIndex("isDeleted");
                if (index != -1) {
                    int isDeleted = cursor.getInt(index);
                    group.setIsDeleted(isDeleted);
                }
                GroupInfo info = new GroupInfo();
                info.detail.setGroup(group.build());
                // Both values are copied from the builder, so an unset name yields the protobuf
                // default empty string rather than null.
                info.groupJid = group.getGroupJid();
                info.name = group.getName();
                index = cursor.getColumnIndex("firstletter");
                if (index != -1) {
                    // firstletter is copied exactly as stored, NULL or empty included, unlike the
                    // text columns above, which skip empty values.
                    info.firstLetter = cursor.getString(index);
                } else {
                    info.firstLetter = null;
                }
                gi = info;
                if (list != null) {
                    list.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gi;
    }

    /**
     * read members
     *
     * @param list   receives every member read, may be null
     * @param cursor
     * @return the last member read
     */
    private ContactEntry readGroupMembers(ArrayList<ContactEntry> list, Cursor cursor) {
        ContactEntry entry = null;
        try {
            while (cursor != null && cursor.moveToNext()) {
                int index;
                ContactEntry current = new ContactEntry();
                PIMEGroup.GroupUser.Builder groupUser = PIMEGroup.GroupUser.newBuilder();

                index = cursor.getColumnIndex("groupjid");
                if (index != -1) {
                    String groupjid = cursor.getString(index);
                    if (!TextUtils.isEmpty(groupjid)) {
                        // pinyin carries the row's group jid; getMembersByJid uses it as the map
                        // key.
                        current.pinyin = groupjid;
                    }
                }

                index = cursor.getColumnIndex("jid");
                if (index != -1) {
                    String jid = cursor.getString(index);
                    if (!TextUtils.isEmpty(jid)) {
                        groupUser.setJid(jid);
                        current.name = jid;
                    }
                }

                index = cursor.getColumnIndex("name");
                if (index != -1) {
                    String name = cursor.getString(index);
                    if (!TextUtils.isEmpty(name)) {
                        groupUser.setNickName(name);
                        current.email = name;
                    }
                }

                index = cursor.getColumnIndex("markname");
                if (index != -1) {
                    String markName = cursor.getString(index);
                    if (!TextUtils.isEmpty(markName)) {
                        current.phone = markName;
                    }
                }

                index = cursor.getColumnIndex("username");
                if (index != -1) {
                    String userName = cursor.getString(index);
                    if (!TextUtils.isEmpty(userName)) {
                        current.remark = userName;
                    }
                }

                int accountIndex = cursor.getColumnIndex("account");
                if (accountIndex != -1) {
                    String account = cursor.getString(accountIndex);
                    if (!TextUtils.isEmpty(account)) {
                        current.avatar = account;
                    }
                }
                index = cursor.getColumnIndex("role");
                if (accountIndex != -1) {
                    current.sortType = cursor.getInt(index);
                }
                // The sort columns are copied as stored, so NULL stays null and empty stays empty.
                index = cursor.getColumnIndex("firstletter");
                if (index != -1) {
                    current.sortKey = cursor.getString(index);
                }
                index = cursor.getColumnIndex("allletter");
                if (index != -1) {
                    current.sortLetter = cursor.getString(index);
                }
                // entry always holds the most recent row, which is what getGroupMember returns.
                entry = current;
                if (list != null) {
                    list.add(current);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entry;
    }


    /**
     * get all groups
     *
     * @return null when there are none
     */
    public ArrayList<GroupInfo> getAllGroups() {
        ArrayList<GroupInfo> groups = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Rows come back in descending _id order, so the list follows the reverse of row
            // insertion order.
            String sql = "SELECT * FROM IMEGroup ORDER BY _id DESC";
            cursor = db.rawQuery(sql, null);
            // An empty table returns null rather than an empty list, so callers must check for
            // null; soft-deleted groups are included because the query does not filter on
            // isDeleted.
            if (cursor != null && cursor.getCount() > 0) {
                groups = new ArrayList<>();
                readGroup(groups, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groups;
    }

    /**
     * Returns the first row matching groupJid, or null when none matches or the query fails;
     * readGroup still reads every matching row into the temporary list first.
     */
    public GroupInfo getGroup(String groupJid) {
        GroupInfo gi = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String sql = "SELECT * FROM IMEGroup WHERE groupjid=?";
            cursor = db.rawQuery(sql, new String[]{groupJid});
            if (cursor != null && cursor.getCount() > 0) {
                ArrayList<GroupInfo> groups = new ArrayList<>();
                readGroup(groups, cursor);
                if (groups != null && groups.size() > 0) {
                    gi = groups.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gi;
    }

    /**
     * get a certain member of a certain group
     *
     * @return
     */
    public ContactEntry getGroupMember(String groupJid, String provider) {
        // If several rows share the group and member jid, the last one read is returned; no match
        // or any error gives null.
        Cursor cursor = null;
        ContactEntry entry = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String sql = "select * from IMEGroupMember where groupjid=? and jid=?";
            cursor = db.rawQuery(sql, new String[]{groupJid, provider});
            entry = readGroupMembers(null, cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entry;
    }

    /**
     * The role is bound as its decimal string, for example ROLE_OWNER becomes "1"; the result is
     * an empty list, not null, when nothing matches or the query fails.
     */
    public ArrayList<ContactEntry> getMembersByRole(String groupJid, int role) {
        ArrayList<ContactEntry> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String sql = "select * from IMEGroupMember where groupjid=? and role=?";
            cursor = db.rawQuery(sql, new String[]{groupJid, String.valueOf(role)});
            readGroupMembers(list, cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * get members belongs to  certain group
     *
     * @return
     */
    public ArrayList<ContactEntry> getGroupMembers(String groupJid) {
        // Unlike getAllGroups, this returns an empty list rather than null when the group has no
        // stored members, and no ORDER BY is applied to the rows.
        ArrayList<ContactEntry> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String sql = "select * from IMEGroupMember where groupjid=?";
            cursor = db.rawQuery(sql, new String[]{groupJid});
            readGroupMembers(list, cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * get member entries by jid, keyed by group jid
     *
     * @return null when there are none
     */
    public HashMap<String, ContactEntry> getMembersByJid(String jid) {
        // Each key is the group jid read into pinyin, so the map lists the groups this jid belongs
        // to; if two rows share a group jid, the later one read replaces the earlier. Null is
        // returned when no row matches.
        Cursor cursor = null;
        HashMap<String, ContactEntry> hashMap = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String sql = "select * from IMEGroupMember where jid=?";
            cursor = db.rawQuery(sql, new String[]{jid});
            if (cursor != null && cursor.getCount() > 0) {
                ArrayList<ContactEntry> list = new ArrayList<>();
                readGroupMembers(list, cursor);
                hashMap = new HashMap<>();
                for (ContactEntry member : list) {
                    hashMap.put(member.pinyin, member);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hashMap;
    }

    /**
     * Changes only the name column of an existing row; nothing is inserted when the group and jid
     * match no member.
     */
    public void updateMemberName(String groupJid, String jid, String name) {
        String sql = "update IMEGroupMember set name=? where groupjid=? and jid=?";
        getWritableDatabase().execSQL(sql, new Object[]{name, groupJid, jid});
    }

    /**
     * delete group with its members, room config and conversation
     *
     * @param groupJid
     * @return
     */
    public boolean deleteGroup(String groupJid) {
        // delete members in the group
        String delMem = "delete from IMEGroupMember where groupjid=?";
        // Each delete is its own statement, outside any transaction this method starts; an
        // exception from one propagates, stops the rest and leaves earlier deletions in place.
        getWritableDatabase().execSQL(delMem, new Object[]{groupJid});

        // delete group
        String sql = "delete from IMEGroup where groupjid=?";
        getWritableDatabase().execSQL(sql, new Object[]{groupJid});

        // delete room config
        String sql_conf = "delete from IMERoomConfig where room_id=?";
        // Room config rows are matched on room_id and conversations on otherid, both compared with
        // the group jid.
        getWritableDatabase().execSQL(sql_conf, new Object[]{groupJid});

        // delete conversation
        String sql_conver = "delete from IMEConversation where otherid=?";
        getWritableDatabase().execSQL(sql_conver, new Object[]{groupJid});
        // true is returned whenever no statement throws; a failure shows up only as an exception.
        return true;
    }

    /**
     * delete members; removing the current user deletes the whole group
     *
     * @param valueList
     * @return
     */
    public boolean deleteMembers(String groupJid, List<String> valueList) {
        boolean result = true;
        if (valueList != null && valueList.size() > 0) {
            // An empty group jid fails before any database work, just as a null or empty list
            // returns false.
            if (TextUtils.isEmpty(groupJid)) {
                return false;
            }
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                String sql_clear = "delete from IMEGroupMember where groupjid=? and jid=?";
                SQLiteStatement mDeleteMemStat = db.compileStatement(sql_clear);
                db.beginTransaction();
                for (String jid : valueList) {
                    // When the current user's jid is in the list, deleteGroup also removes the
                    // group row, its room config and its conversation, and the loop then continues
                    // deleting the remaining jids; a null jid in the list throws here, which rolls
                    // back the batch and returns false.
                    if (jid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
                        deleteGroup(groupJid);
                    }
                    mDeleteMemStat.bindString(1, groupJid);
                    mDeleteMemStat.bindString(2, jid);
                    mDeleteMemStat.execute();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            result = false;
        }

        return result;
    }


    /**
     * update member role in the group
     *
     * @param groupJid
     * @param jid
     * @param role
     */
    public void updateMemberRole(String groupJid, String jid, int role) {
        // Writes the given role code, such as ROLE_ADMIN (2), to an existing member row only;
        // nothing is inserted when the group and jid match no row.
        String sql = "update IMEGroupMember set role=? where groupjid=? and jid=?";
        getWritableDatabase().execSQL(sql, new Object[]{role, groupJid, jid});
    }

}
