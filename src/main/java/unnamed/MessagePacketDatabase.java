/*
 * Stores chat message packets in the SQLite table IMEMessagePacket and reads them back as
 * ChatMessage objects. fillPacket maps a result row onto a ChatMessage. The save methods write
 * that same set of columns, and they use the packet's status field as the row id: 0 means insert,
 * any other value means update. Static queries go through the shared
 * ChatDatabase.messagePacketDao, while the save and mark methods use this helper's own writable
 * database. Most queries hand their result to a listener before they return, so the holder classes
 * let synchronous wrappers collect callback results.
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
import java.util.List;
import java.util.Map;

/**
 * Table creation and upgrades are handed to ChatDatabase; the name and version come from
 * ImeDbConfig.
 */
public class MessagePacketDatabase extends SQLiteOpenHelper {
    public MessagePacketDatabase(Context context) {
        super(context, ImeDbConfig.DbName, null, ImeDbConfig.DbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets its tables from ChatDatabase.createTables, so the schema that
        // fillPacket and the save methods rely on is defined there.
        ChatDatabase.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both versions are passed through unchanged; how the tables migrate is decided entirely
        // by ChatDatabase.upgradeTables.
        ChatDatabase.upgradeTables(db, oldVersion, newVersion);
    }

    /**
     * Loads every bodytype 2 row for the peer, oldest srccts first, and passes the list to the
     * listener before returning. When nothing matches, the listener gets an empty list, not null.
     */
    public static void queryPeerVoice(String peerId, PacketsLoadedListener listener) {
        List<ChatMessage> packets = new ArrayList<>();
        Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT * FROM IMEMessagePacket WHERE peerid=? AND bodytype =2 ORDER BY srccts ASC", new String[]{peerId});
        while (c != null && c.moveToNext()) {
            ChatMessage packet = new ChatMessage();
            fillPacket(c, packet);
            packets.add(packet);
        }
        if (c != null) {
            c.close();
        }
        if (listener != null) {
            listener.onPacketsLoaded(packets);
        }
    }

    /**
     * Finds the highest serverid stored for a peer. The listener is called without a null check,
     * so callers must always pass one.
     */
    public static void queryMaxServerId(String peerId, LongValueListener listener) {
        long result = 0;
        Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT max(serverid) FROM IMEMessagePacket WHERE peerid=?", new String[]{peerId});
        // An aggregate max() returns one row even when nothing matches. Its NULL reads as 0
        // through getLong, so a peer with no rows reports 0.
        if (c != null && c.moveToNext()) {
            result = c.getLong(0);
        }
        if (c != null) {
            c.close();
        }
        listener.onValue(result);
    }

    /**
     * Like queryMaxServerId, but rows whose srcid equals the given srcid are ignored. Example:
     * with rows (srcid A, serverid 9) and (srcid B, serverid 7), passing A reports 7.
     */
    public static void queryMaxServerIdExcludingSrc(String peerId, String srcid, MaxIdListener listener) {
        long result = 0;
        Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT max(serverid) FROM IMEMessagePacket WHERE peerid=? AND srcid<>?", new String[]{peerId, srcid});
        // The aggregate yields exactly one row, so this loop runs once. The result stays 0 when no
        // row qualifies.
        while (c != null && c.moveToNext()) {
            result = c.getLong(0);
        }
        if (c != null) {
            c.close();
        }
        if (listener != null) {
            listener.onMaxId(result);
        }
    }

    /**
     * Turns the callback into a return value. This works because queryMaxServerId calls the
     * listener before it returns, so the holder is filled by the time it is read.
     */
    public static long getMaxServerId(String chatId) {
        final LongHolder holder = new LongHolder();
        queryMaxServerId(chatId, new LongValueListener() {
            @Override
            public void onValue(long value) {
                holder.value = value;
            }
        });
        return holder.value;
    }

    /**
     * A mutable box that lets an anonymous listener hand a long back to the enclosing method,
     * which can only refer to a final local.
     */
    public static class LongHolder {
        public long value;
    }

    /**
     * Collects packets keyed by serverid inside a RangeListener callback for getPacketMapInRange.
     */
    public static class PacketMapHolder {
        public Map<Long, ChatMessage> packets = new HashMap<>();
    }

    /**
     * Loads a chat's packets with fromServerId < serverid <= endServerId, newest serverid first,
     * and reports their serverids in a parallel list. Example: from 10 and end 13 returns
     * serverids 13, 12 and 11 if they are present.
     */
    public static void queryPacketsInRange(String chatId, long fromServerId, long endServerId, RangeListener listener) {
        List<ChatMessage> packets = new ArrayList<>();
        List<Long> idList = new ArrayList<>();
        // Long.MAX_VALUE as the end means: the latest 20 packets that have a server id
        Cursor c = endServerId == Long.MAX_VALUE ? ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT * FROM IMEMessagePacket WHERE peerid=? AND serverid<>? ORDER BY serverid DESC limit 20", new String[]{chatId, "0"}) : ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT * FROM IMEMessagePacket WHERE peerid=? AND serverid>? AND serverid<=? ORDER BY serverid DESC", new String[]{chatId, "" + fromServerId, "" + endServerId});
        while (c != null && c.moveToNext()) {
            ChatMessage packet = new ChatMessage();
            fillPacket(c, packet);
            packets.add(packet);
            // idList stays index-aligned with packets, so idList.get(i) is the serverid of
            // packets.get(i).
            idList.add(Long.valueOf(packet.packetBuilder.getServerid()));
        }
        if (c != null) {
            c.close();
        }
        if (listener != null) {
            // The fromStart flag depends only on fromServerId being 0. This holds even in the
            // Long.MAX_VALUE branch, whose query does not use fromServerId at all.
            if (fromServerId == 0) {
                listener.onRange(true, packets, idList);
            } else {
                listener.onRange(false, packets, idList);
            }
        }
    }

    /**
     * Loads only packets that have no serverid yet (serverid=0), with fromCts < cts <= endCts,
     * newest cts first.
     */
    public static void queryPacketsByCts(String chatId, long fromCts, long endCts, PacketsLoadedListener listener) {
        List<ChatMessage> packets = new ArrayList<>();
        Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT * FROM IMEMessagePacket WHERE peerid=? AND serverid=0 AND cts>? AND cts<=?  ORDER BY cts DESC", new String[]{chatId, "" + fromCts, "" + endCts});
        while (c != null && c.moveToNext()) {
            ChatMessage packet = new ChatMessage();
            fillPacket(c, packet);
            packets.add(packet);
        }
        if (c != null) {
            c.close();
        }
        if (listener != null) {
            listener.onPacketsLoaded(packets);
        }
    }

    /**
     * The two bounds are passed to queryPacketsByCts, so they filter on cts and only rows with
     * serverid 0 are returned. Since that call always invokes the listener, the holder's list is
     * never null on return.
     */
    public static List<ChatMessage> getPacketsInRange(String peerId, long fromServerId, long endServerId) {
        final PacketListHolder holder = new PacketListHolder();
        queryPacketsByCts(peerId, fromServerId, endServerId, new PacketsLoadedListener() {
            @Override
            public void onPacketsLoaded(List<ChatMessage> packets) {
                holder.items = packets;
            }
        });
        return holder.items;
    }

    /**
     * Returns at most 20 rows for the peer, ordered by cts and then serverid, both descending, so
     * rows with the same cts come out with the higher serverid first.
     */
    public static List<ChatMessage> getRecentPackets(String peerId) {
        List<ChatMessage> packets = new ArrayList<>();
        Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT * FROM IMEMessagePacket WHERE peerid=? ORDER BY cts DESC,serverid DESC limit 20", new String[]{peerId});
        while (c != null && c.moveToNext()) {
            ChatMessage packet = new ChatMessage();
            fillPacket(c, packet);
            packets.add(packet);
        }
        if (c != null) {
            c.close();
        }
        return packets;
    }

    /**
     * pageIndex is put straight into LIMIT as a row offset, not multiplied by 20. Example:
     * pageIndex 40 yields rows 41 to 60 of the newest-first order.
     */
    public static List<ChatMessage> getPacketsPage(String peerId, int pageIndex) {
        List<ChatMessage> packets = new ArrayList<>();
        String sql = "SELECT * FROM IMEMessagePacket WHERE peerid=? ORDER BY cts DESC,serverid DESC limit " + pageIndex + ",20";
        // When the shared DAO is not set yet, an empty list is returned instead of querying.
        if (ChatDatabase.messagePacketDao != null) {
            Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery(sql, new String[]{peerId});
            while (c != null && c.moveToNext()) {
                ChatMessage packet = new ChatMessage();
                fillPacket(c, packet);
                packets.add(packet);
            }
            if (c != null) {
                c.close();
            }
            return packets;
        }
        return packets;
    }

    /**
     * The same half-open serverid range as the non-MAX branch of queryPacketsInRange, with no
     * special end value. Example: from 56 and end 57 matches only serverid 57.
     */
    public static void queryServerRange(String peerId, long fromServerId, long endServerId, RangeListener listener) {
        Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT * FROM IMEMessagePacket WHERE peerid=? AND serverid>? AND serverid<=? ORDER BY serverid DESC", new String[]{peerId, "" + fromServerId, "" + endServerId});
        List<ChatMessage> packets = new ArrayList<>();
        List<Long> idList = new ArrayList<>();
        while (c != null && c.moveToNext()) {
            ChatMessage packet = new ChatMessage();
            fillPacket(c, packet);
            packets.add(packet);
            idList.add(Long.valueOf(packet.packetBuilder.getServerid()));
        }
        if (c != null) {
            c.close();
        }
        if (listener != null) {
            // As in queryPacketsInRange, fromStart is true exactly when the lower bound was 0.
            if (fromServerId == 0) {
                listener.onRange(true, packets, idList);
            } else {
                listener.onRange(false, packets, idList);
            }
        }
    }

    /**
     * Indexes the range's packets by serverid. If two rows share a serverid, the one iterated last
     * replaces the earlier entry.
     */
    Map<Long, ChatMessage> getPacketMapInRange(String chatId, long fromServerId, long endServerId) {
        final PacketMapHolder holder = new PacketMapHolder();
        queryServerRange(chatId, fromServerId, endServerId, new RangeListener() {
            @Override
            public void onRange(boolean fromStart, List<ChatMessage> packets, List<Long> idList) {
                for (ChatMessage packet : packets) {
                    holder.packets.put(Long.valueOf(packet.packetBuilder.getServerid()), packet);
                }
            }
        });
        return holder.packets;
    }

    /**
     * Fetches one row by its table id, or returns null when no row has that id. Because id is the
     * key, the loop runs at most once.
     */
    public ChatMessage getPacketById(int id) {
        ChatMessage packet = null;
        Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT * FROM IMEMessagePacket WHERE id=?", new String[]{id + ""});
        while (c != null && c.moveToNext()) {
            packet = new ChatMessage();
            fillPacket(c, packet);
            // fillPacket has already set this flag, so this line repeats it.
            packet.flagged = true;
        }
        if (c != null) {
            c.close();
        }
        return packet;
    }

    /**
     * The range (serverId - 1, serverId] holds only serverId itself. Example: 57 queries serverid
     * > 56 and <= 57; the map lookup returns null when the chat has no such row.
     */
    public ChatMessage getPacketByServerId(String chatId, long serverId) {
        return getPacketMapInRange(chatId, serverId - 1, serverId).get(Long.valueOf(serverId));
    }

    /**
     * Carries the list out of a PacketsLoadedListener callback for getPacketsInRange.
     */
    public static class PacketListHolder {
        public List<ChatMessage> items;
    }

    /**
     * Copies one row at the cursor's current position onto packet. Every column is read by name,
     * so the cursor must include all of them, as SELECT * does. A column whose text is null or
     * empty is skipped, which leaves the packet's existing value in place.
     */
    public static void fillPacket(Cursor c, ChatMessage packet) {
        // The row's id column is stored in packet.status. The save methods later read that field
        // to choose between an insert and an update by id.
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("id")))) {
            packet.status = c.getInt(c.getColumnIndex("id"));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("peerid")))) {
            packet.chatId = c.getString(c.getColumnIndex("peerid"));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("dealedState")))) {
            packet.dealedState = c.getInt(c.getColumnIndex("dealedState"));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("text")))) {
            packet.text = c.getString(c.getColumnIndex("text"));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("srcid")))) {
            packet.packetBuilder.setSrcid(c.getString(c.getColumnIndex("srcid")));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("dstid")))) {
            packet.packetBuilder.setDstid(c.getString(c.getColumnIndex("dstid")));
        }
        // Numeric columns are first read as strings only to test for null or empty, then read
        // again with the typed getter.
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("packettype")))) {
            packet.packetBuilder.setPackettype(c.getInt(c.getColumnIndex("packettype")));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("bodytype")))) {
            packet.packetBuilder.setBodytype(c.getInt(c.getColumnIndex("bodytype")));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("srccts")))) {
            packet.packetBuilder.setSrccts(c.getLong(c.getColumnIndex("srccts")));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("cts")))) {
            packet.packetBuilder.setCts(c.getLong(c.getColumnIndex("cts")));
        }
        // serverid is the ordering key for the range queries. A stored 0 is read back as 0, which
        // queryPacketsByCts treats as not yet assigned.
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("serverid")))) {
            packet.packetBuilder.setServerid(c.getLong(c.getColumnIndex("serverid")));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("random")))) {
            packet.packetBuilder.setRandom(c.getString(c.getColumnIndex("random")));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("srcdeviceid")))) {
            packet.packetBuilder.setSrcdeviceid(c.getString(c.getColumnIndex("srcdeviceid")));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("bodyurl")))) {
            packet.bodyUrl = c.getString(c.getColumnIndex("bodyurl"));
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("status")))) {
            packet.packetBuilder.setStatus(c.getInt(c.getColumnIndex("status")));
        }
        // sendStatus and voiceStatus are stored as enum ordinals
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("sendStatus")))) {
            // The cases must match the declaration order of ChatMessage.SendState, because the
            // save methods write sendState.ordinal(). Any value outside 0 to 2 leaves sendState
            // unchanged.
            switch (c.getInt(c.getColumnIndex("sendStatus"))) {
                case 0:
                    packet.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                    break;
                case 1:
                    packet.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                    break;
                case 2:
                    packet.sendState = ChatMessage.SendState.IMEMessagePacketSending;
                    break;
            }
        }
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("voiceStatus")))) {
            // 1 is the value markVoiceRead writes, so a row it has updated reads back as
            // IMEMessageVoicePacketRead. Other values outside 0 and 1 leave readState as it was.
            switch (c.getInt(c.getColumnIndex("voiceStatus"))) {
                case 0:
                    packet.readState = ChatMessage.VoiceReadState.IMEMessageVoicePacketUnRead;
                    break;
                case 1:
                    packet.readState = ChatMessage.VoiceReadState.IMEMessageVoicePacketRead;
                    break;
            }
        }
        // The body column holds the packet body's bytes as saved; a null blob leaves the body unset.
        if (c.getBlob(c.getColumnIndex("body")) != null) {
            packet.packetBuilder.setBody(com.google.protobuf.ByteString.copyFrom(c.getBlob(c.getColumnIndex("body"))));
        }
        // Every packet built from a row is flagged, whatever columns were present.
        packet.flagged = true;
    }

    /**
     * Writes the packet and then calls the listener on the caller's thread. status 0 means a new
     * row. Any other value is taken as the id of an existing row, and every column is overwritten.
     */
    public void savePacket(final ChatMessage packet, final CompleteListener listener) {
        if (packet.status == 0) {
            long uts = System.currentTimeMillis();
            // Null strings are replaced with empty ones before they are written, so these columns
            // never hold NULL through this path. fillPacket then skips them on read, because it
            // treats empty the same as null.
            String srcid = TextUtils.isEmpty(packet.packetBuilder.getSrcid()) ? "" : packet.packetBuilder.getSrcid();
            String dstid = TextUtils.isEmpty(packet.packetBuilder.getDstid()) ? "" : packet.packetBuilder.getDstid();
            // When the packet has no chat id, it takes the other party's id from its room's
            // conversation, and packet.chatId itself is updated.
            if ((TextUtils.isEmpty(packet.chatId) || packet.chatId.length() == 0) && packet.room != null) {
                packet.chatId = packet.room.conversation.getOtherid();
            }
            String peerid = TextUtils.isEmpty(packet.chatId) ? "" : packet.chatId;
            String text = TextUtils.isEmpty(packet.text) ? "" : packet.text;
            String bodyurl = TextUtils.isEmpty(packet.bodyUrl) ? "" : packet.bodyUrl;
            String random = TextUtils.isEmpty(packet.packetBuilder.getRandom()) ? "" : packet.packetBuilder.getRandom();
            String srcdeviceid = TextUtils.isEmpty(packet.packetBuilder.getSrcdeviceid()) ? "" : packet.packetBuilder.getSrcdeviceid();
            byte[] body = packet.packetBuilder.getBody() == null ? new byte[0] : packet.packetBuilder.getBody().toByteArray();
            ContentValues values = new ContentValues();
            values.put("peerid", peerid);
            values.put("dealedState", Integer.valueOf(packet.dealedState));
            values.put("text", text);
            values.put("srcid", srcid);
            values.put("dstid", dstid);
            values.put("packettype", Integer.valueOf(packet.packetBuilder.getPackettype()));
            values.put("bodytype", Integer.valueOf(packet.packetBuilder.getBodytype()));
            values.put("srccts", Long.valueOf(packet.packetBuilder.getSrccts()));
            // A cts of 0 is stored as srccts. Example: cts 0 and srccts 1700 store 1700. In this
            // branch the builder's cts keeps its old value, and that value is what the cache check
            // below reads.
            values.put("cts", Long.valueOf(packet.packetBuilder.getCts() == 0 ? packet.packetBuilder.getSrccts() : packet.packetBuilder.getCts()));
            values.put("serverid", Long.valueOf(packet.packetBuilder.getServerid()));
            values.put("random", random);
            values.put("srcdeviceid", srcdeviceid);
            values.put("lastsyncwithserver", Long.valueOf(packet.lastSyncWithServer));
            values.put("uts", Long.valueOf(uts));
            values.put("bodyurl", bodyurl);
            values.put("status", Integer.valueOf(packet.packetBuilder.getStatus()));
            values.put("sendStatus", Integer.valueOf(packet.sendState.ordinal()));
            values.put("voiceStatus", Integer.valueOf(packet.readState.ordinal()));
            values.put("body", body);
            // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE. The returned row id is cast
            // to int and kept in packet.status, so a later save of the same object takes the
            // update branch.
            packet.status = (int) getWritableDatabase().insertWithOnConflict("IMEMessagePacket", null, values, 5);
        } else {
            long uts2 = System.currentTimeMillis();
            String srcid2 = TextUtils.isEmpty(packet.packetBuilder.getSrcid()) ? "" : packet.packetBuilder.getSrcid();
            String dstid2 = TextUtils.isEmpty(packet.packetBuilder.getDstid()) ? "" : packet.packetBuilder.getDstid();
            if ((TextUtils.isEmpty(packet.chatId) || packet.chatId.length() == 0) && packet.room != null) {
                packet.chatId = packet.room.conversation.getOtherid();
            }
            String peerid2 = TextUtils.isEmpty(packet.chatId) ? "" : packet.chatId;
            String text2 = TextUtils.isEmpty(packet.text) ? "" : packet.text;
            String random2 = TextUtils.isEmpty(packet.packetBuilder.getRandom()) ? "" : packet.packetBuilder.getRandom();
            String srcdeviceid2 = TextUtils.isEmpty(packet.packetBuilder.getSrcdeviceid()) ? "" : packet.packetBuilder.getSrcdeviceid();
            byte[] body2 = packet.packetBuilder.getBody() == null ? new byte[0] : packet.packetBuilder.getBody().toByteArray();
            String bodyurl2 = TextUtils.isEmpty(packet.bodyUrl) ? "" : packet.bodyUrl;
            // The cts fallback is written back into the builder here, so both the stored row and
            // the cache check below see the same value.
            long packetCts = packet.packetBuilder.getCts() == 0 ? packet.packetBuilder.getSrccts() : packet.packetBuilder.getCts();
            packet.packetBuilder.setCts(packetCts);
            // The WHERE id uses packet.status. If no row has that id, nothing changes and no error
            // is raised.
            getWritableDatabase().execSQL("UPDATE IMEMessagePacket SET peerid=?,text=?,srcid=?,dstid=?,packettype=?,bodytype=?,srccts=?,cts=?,serverid=?,random=?,srcdeviceid=?,lastsyncwithserver=?,uts=?,bodyurl=?,status=?,sendStatus=?,voiceStatus=?,body=? ,dealedState=? WHERE id=?", new Object[]{peerid2, text2, srcid2, dstid2, Integer.valueOf(packet.packetBuilder.getPackettype()), Integer.valueOf(packet.packetBuilder.getBodytype()), Long.valueOf(packet.packetBuilder.getSrccts()), Long.valueOf(packet.packetBuilder.getCts()), Long.valueOf(packet.packetBuilder.getServerid()), random2, srcdeviceid2, Long.valueOf(packet.lastSyncWithServer), Long.valueOf(uts2), bodyurl2, Integer.valueOf(packet.packetBuilder.getStatus()), Integer.valueOf(packet.sendState.ordinal()), Integer.valueOf(packet.readState.ordinal()), body2, Integer.valueOf(packet.dealedState), Integer.valueOf(packet.status)});
        }
        // Marks the packet as saved, the same flag that fillPacket sets on loaded rows.
        packet.flagged = true;
        try {
            // Only packets that have a serverid, a positive cts and a chat id are cached. A
            // failure while caching is printed and ignored, so the listener still runs.
            if (packet.packetBuilder.getServerid() > 0 && packet.packetBuilder.getCts() > 0 && !StringUtil.isEmpty(packet.chatId)) {
                ChatMessage.cachePacket(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener runs only after both the write and the caching attempt. An exception thrown
        // by the database call itself would propagate before this point.
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Sets the voiceStatus column to 1 for the row whose id is packetId. fillPacket maps that
     * value to IMEMessageVoicePacketRead.
     */
    public void markVoiceRead(int packetId, DoneListener listener) {
        getWritableDatabase().execSQL("UPDATE IMEMessagePacket SET voiceStatus=? WHERE id=?", new Object[]{"1", Integer.valueOf(packetId)});
        if (listener != null) {
            listener.onDone();
        }
    }

    /**
     * Behaves like savePacket, except that the listener receives the packet and its row id, which
     * is packet.status after an insert or the unchanged id after an update.
     */
    public void savePacketWithCallback(final ChatMessage packet, final SavedListener listener) {
        if (packet.status == 0) {
            long uts = System.currentTimeMillis();
            String srcid = TextUtils.isEmpty(packet.packetBuilder.getSrcid()) ? "" : packet.packetBuilder.getSrcid();
            String dstid = TextUtils.isEmpty(packet.packetBuilder.getDstid()) ? "" : packet.packetBuilder.getDstid();
            if ((TextUtils.isEmpty(packet.chatId) || packet.chatId.length() == 0) && packet.room != null) {
                packet.chatId = packet.room.conversation.getOtherid();
            }
            String peerid = TextUtils.isEmpty(packet.chatId) ? "" : packet.chatId;
            String text = TextUtils.isEmpty(packet.text) ? "" : packet.text;
            String bodyurl = TextUtils.isEmpty(packet.bodyUrl) ? "" : packet.bodyUrl;
            String random = TextUtils.isEmpty(packet.packetBuilder.getRandom()) ? "" : packet.packetBuilder.getRandom();
            String srcdeviceid = TextUtils.isEmpty(packet.packetBuilder.getSrcdeviceid()) ? "" : packet.packetBuilder.getSrcdeviceid();
            byte[] body = packet.packetBuilder.getBody() == null ? new byte[0] : packet.packetBuilder.getBody().toByteArray();
            ContentValues values = new ContentValues();
            // Unlike savePacket's insert, this one puts no dealedState value, so the new row gets
            // whatever the table supplies for that column.
            values.put("peerid", peerid);
            values.put("text", text);
            values.put("srcid", srcid);
            values.put("dstid", dstid);
            values.put("packettype", Integer.valueOf(packet.packetBuilder.getPackettype()));
            values.put("bodytype", Integer.valueOf(packet.packetBuilder.getBodytype()));
            values.put("srccts", Long.valueOf(packet.packetBuilder.getSrccts()));
            packet.packetBuilder.getSrccts();
            values.put("cts", Long.valueOf(packet.packetBuilder.getCts() == 0 ? packet.packetBuilder.getSrccts() : packet.packetBuilder.getCts()));
            values.put("serverid", Long.valueOf(packet.packetBuilder.getServerid()));
            values.put("random", random);
            values.put("srcdeviceid", srcdeviceid);
            values.put("lastsyncwithserver", Long.valueOf(packet.lastSyncWithServer));
            values.put("uts", Long.valueOf(uts));
            values.put("bodyurl", bodyurl);
            values.put("status", Integer.valueOf(packet.packetBuilder.getStatus()));
            values.put("sendStatus", Integer.valueOf(packet.sendState.ordinal()));
            values.put("voiceStatus", Integer.valueOf(packet.readState.ordinal()));
            values.put("body", body);
            // As in savePacket, algorithm 5 replaces a conflicting row, and the resulting row id
            // becomes packet.status.
            packet.status = (int) getWritableDatabase().insertWithOnConflict("IMEMessagePacket", null, values, 5);
        } else {
            long uts2 = System.currentTimeMillis();
            String srcid2 = TextUtils.isEmpty(packet.packetBuilder.getSrcid()) ? "" : packet.packetBuilder.getSrcid();
            String dstid2 = TextUtils.isEmpty(packet.packetBuilder.getDstid()) ? "" : packet.packetBuilder.getDstid();
            if ((TextUtils.isEmpty(packet.chatId) || packet.chatId.length() == 0) && packet.room != null) {
                packet.chatId = packet.room.conversation.getOtherid();
            }
            String peerid2 = TextUtils.isEmpty(packet.chatId) ? "" : packet.chatId;
            String text2 = TextUtils.isEmpty(packet.text) ? "" : packet.text;
            String random2 = TextUtils.isEmpty(packet.packetBuilder.getRandom()) ? "" : packet.packetBuilder.getRandom();
            String srcdeviceid2 = TextUtils.isEmpty(packet.packetBuilder.getSrcdeviceid()) ? "" : packet.packetBuilder.getSrcdeviceid();
            byte[] body2 = packet.packetBuilder.getBody() == null ? new byte[0] : packet.packetBuilder.getBody().toByteArray();
            String bodyurl2 = TextUtils.isEmpty(packet.bodyUrl) ? "" : packet.bodyUrl;
            // As in savePacket, a cts of 0 falls back to srccts and is written back onto the packet.
            long packetCts = packet.packetBuilder.getCts() == 0 ? packet.packetBuilder.getSrccts() : packet.packetBuilder.getCts();
            packet.packetBuilder.setCts(packetCts);
            getWritableDatabase().execSQL("UPDATE IMEMessagePacket SET peerid=?,text=?,srcid=?,dstid=?,packettype=?,bodytype=?,srccts=?,cts=?,serverid=?,random=?,srcdeviceid=?,lastsyncwithserver=?,uts=?,bodyurl=?,status=?,sendStatus=?,voiceStatus=?,body=? ,dealedState=? WHERE id=?", new Object[]{peerid2, text2, srcid2, dstid2, Integer.valueOf(packet.packetBuilder.getPackettype()), Integer.valueOf(packet.packetBuilder.getBodytype()), Long.valueOf(packet.packetBuilder.getSrccts()), Long.valueOf(packet.packetBuilder.getCts()), Long.valueOf(packet.packetBuilder.getServerid()), random2, srcdeviceid2, Long.valueOf(packet.lastSyncWithServer), Long.valueOf(uts2), bodyurl2, Integer.valueOf(packet.packetBuilder.getStatus()), Integer.valueOf(packet.sendState.ordinal()), Integer.valueOf(packet.readState.ordinal()), body2, Integer.valueOf(packet.dealedState), Integer.valueOf(packet.status)});
        }
        // The same post-save steps as savePacket: flag, then a conditional cache write that
        // swallows exceptions, then the callback.
        packet.flagged = true;
        try {
            if (packet.packetBuilder.getServerid() > 0 && packet.packetBuilder.getCts() > 0 && !StringUtil.isEmpty(packet.chatId)) {
                ChatMessage.cachePacket(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            // The row id is passed as a long even though it is stored in an int field.
            listener.onSaved(packet, packet.status);
        }
    }

    /**
     * Saves the packet with a listener that does nothing, which suits callers who do not wait for
     * completion.
     */
    public void savePacket(ChatMessage packet) {
        savePacket(packet, new CompleteListener() {
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Reports rows in a chat whose serverid is above fromServerId and whose srcid differs from
     * fromId, newest first, together with their count.
     */
    public static void queryNewerPacketsFromOthers(PacketsListener listener, String chatId, String fromId, long fromServerId) {
        // A null or empty chatId becomes "" because the query's bind arguments must not be null.
        // fromId gets no such guard.
        if (StringUtil.isEmpty(chatId)) {
            chatId = "";
        }
        Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT * FROM IMEMessagePacket WHERE peerid=? AND srcid<>? AND serverid>? ORDER BY serverid DESC", new String[]{chatId, fromId, "" + fromServerId});
        long count = 0;
        List<ChatMessage> packets = new ArrayList<>();
        // When the cursor is empty the loop is skipped, so the listener receives a count of 0 and
        // an empty list.
        if (c != null && c.getCount() > 0) {
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                ChatMessage packet = new ChatMessage();
                fillPacket(c, packet);
                packets.add(packet);
            }
            // count always equals packets.size(); it is passed separately only to fit the
            // listener's signature.
            count = packets.size();
        }
        if (c != null) {
            c.close();
        }
        if (listener != null) {
            listener.onNewerPackets(count, packets);
        }
    }

    /**
     * Callback that markVoiceRead uses once its update has run.
     */
    public interface DoneListener {
        void onDone();
    }

    /**
     * Returns rows sent by fromId with packettype 0 or 1 and bodytype 406 or 400, newest cts
     * first. The listener, if given, receives the same list that is returned.
     */
    public List<ChatMessage> getPendingRequests(String fromId, PacketsLoadedListener listener) {
        List<ChatMessage> packets = new ArrayList<>();
        Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT * FROM IMEMessagePacket WHERE srcid=? and (packettype=? or packettype=?) and (bodytype=? or bodytype=?) order by cts desc", new String[]{fromId, String.valueOf(0), String.valueOf(1), String.valueOf(406), String.valueOf(400)});
        if (c != null && c.getCount() > 0) {
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                ChatMessage packet = new ChatMessage();
                fillPacket(c, packet);
                packets.add(packet);
            }
        }
        if (c != null) {
            c.close();
        }
        if (listener != null) {
            listener.onPacketsLoaded(packets);
        }
        return packets;
    }

    /**
     * Finds the newest pending request from fromId whose group action body carries requestId, and
     * sets its dealedState.
     */
    public void markDealedByRequest(String requestId, String fromId, CompleteListener listener, int dealedState) {
        try {
            // Candidates come from getPendingRequests, so they are already limited to these
            // bodytypes and ordered newest first.
            List<ChatMessage> packets = getPendingRequests(fromId, null);
            if (packets != null) {
                for (ChatMessage packet : packets) {
                    int bodytype = packet.packetBuilder.getBodytype();
                    if (bodytype == 406 || bodytype == 400) {
                        if (requestId.equals(packet.getGroupActionBody().getRequestId())) {
                            // Only the first match is updated, and the listener is called from
                            // there. When nothing matches, or an exception is caught, the listener
                            // is never called.
                            updateDealedState(packet, listener, dealedState);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the row whose id is packet.status, through the shared DAO's database rather than
     * this instance's.
     */
    public void deletePacket(ChatMessage packet, CompleteListener listener) {
        try {
            ChatDatabase.messagePacketDao.getWritableDatabase().execSQL("DELETE FROM IMEMessagePacket WHERE id=?", new Object[]{Integer.valueOf(packet.status)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Because this is in finally, the listener runs even when the delete fails or removes
            // nothing.
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Writes the given dealedState to the row identified by packet.status. Other columns are left
     * alone, unlike the full rewrite in savePacket.
     */
    public void updateDealedState(ChatMessage packet, CompleteListener listener, int dealedState) {
        try {
            Logger2.logDebug("dealedState" + dealedState);
            ChatDatabase.messagePacketDao.getWritableDatabase().execSQL("UPDATE IMEMessagePacket SET dealedState=? WHERE id=?", new Object[]{Integer.valueOf(dealedState), Integer.valueOf(packet.status)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // As in deletePacket, the listener is notified whether or not the update succeeded.
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Returns the highest cts stored for a chat. As with max(serverid), a chat with no rows yields
     * 0.
     */
    public static long getMaxCts(String chatId) {
        long result = 0;
        Cursor c = ChatDatabase.messagePacketDao.getReadableDatabase().rawQuery("SELECT max(cts) FROM IMEMessagePacket WHERE peerid=?", new String[]{chatId});
        if (c != null && c.moveToNext()) {
            result = c.getLong(0);
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Signalled when a save, delete or dealedState update has finished.
     */
    public interface CompleteListener {
        void onComplete();
    }

    /**
     * Receives the saved packet and its row id from savePacketWithCallback.
     */
    public interface SavedListener {
        void onSaved(ChatMessage chatMessage, long id);
    }

    /**
     * Receives the packet count and list from queryNewerPacketsFromOthers.
     */
    public interface PacketsListener {
        void onNewerPackets(long count, List<ChatMessage> packets);
    }

    /**
     * Receives a loaded list. The shown queries never pass null, only a list that may be empty.
     */
    public interface PacketsLoadedListener {
        void onPacketsLoaded(List<ChatMessage> packets);
    }

    /**
     * fromStart is true when the query's lower serverid bound was 0. serverIds is index-aligned
     * with packets.
     */
    public interface RangeListener {
        void onRange(boolean fromStart, List<ChatMessage> packets, List<Long> serverIds);
    }

    /**
     * Receives the max(serverid) result from queryMaxServerId, where 0 also covers a chat with no
     * rows.
     */
    public interface LongValueListener {
        void onValue(long value);
    }

    /**
     * Receives the result of queryMaxServerIdExcludingSrc, which is 0 when no row qualifies.
     */
    public interface MaxIdListener {
        void onMaxId(long maxId);
    }
}
