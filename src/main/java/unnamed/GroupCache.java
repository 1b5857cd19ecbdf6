/*
 * Keeps an in-memory map from group JID to GroupInfo, filled from the group database on
 * construction and on reload. getCachedGroup reads through it and falls back to the database on a
 * miss, caching what it finds. updateGroup and markDeleted change entries from server Group
 * messages without writing to the database, removeGroup drops an entry, and getMember skips the
 * map entirely. Every method that takes a JID ignores an empty one.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupCache {

    public Map<String, GroupInfo> cache = new HashMap<>();

    public GroupCache() {
        reload();
    }

    /**
     * A hit never touches the database; on a miss the DAO row is cached only when non-null, so an
     * unknown JID is queried again on every call.
     */
    public GroupInfo getCachedGroup(String groupJid) {
        if (!TextUtils.isEmpty(groupJid)) {
            if (cache.containsKey(groupJid)) {
                return cache.get(groupJid);
            }
            GroupInfo info = ChatDatabase.groupNoticeDao != null ? ChatDatabase.groupNoticeDao.getGroup(groupJid) : null;
            if (info != null) {
                cache.put(groupJid, info);
                return info;
            }
        }
        return null;
    }

    /**
     * Clearing first makes groups gone from the database vanish from the map; with no DAO the
     * cache is left empty.
     */
    public void reload() {
        cache.clear();
        if (ChatDatabase.groupNoticeDao != null) {
            ArrayList<GroupInfo> groups = ChatDatabase.groupNoticeDao.getAllGroups();
            if (groups != null && groups.size() > 0) {
                for (GroupInfo group : groups) {
                    cache.put(group.groupJid, group);
                }
            }
        }
    }

    /**
     * The replacement GroupInfo is built entirely from the message, so nothing previously cached
     * for that JID is merged in.
     */
    public void updateGroup(PIMEGroup.Group group) {
        if (group != null && !TextUtils.isEmpty(group.getGroupJid())) {
            if (cache.containsKey(group.getGroupJid())) {
                cache.remove(group.getGroupJid());
            }
            GroupInfo info = new GroupInfo();
            info.detail.setGroup(group);
            info.name = group.getName();
            info.groupJid = group.getGroupJid();

            HashMap<String, String> map = LetterIndexUtils.buildLetterIndex(AppContextHolder.getInstance(), group.getName(), null , null);
            info.firstLetter = map.get(LetterIndexUtils.firstLetterKey);

            cache.put(info.groupJid, info);
        }
    }

    /**
     * Protobuf messages are immutable, so a new Group copying the listed fields, with isDeleted
     * set to 1, is stored back in the same GroupInfo; the entry stays cached and flagged rather
     * than removed, and uncached JIDs are ignored.
     */
    public void markDeleted(String groupJid) {
        if (!TextUtils.isEmpty(groupJid)) {
            if (cache.containsKey(groupJid)) {
                GroupInfo info = cache.get(groupJid);
                PIMEGroup.Group group = info.detail.getGroup();

                PIMEGroup.Group.Builder builder = PIMEGroup.Group.newBuilder();
                builder.setCategory(group.getCategory());
                builder.setIsDeleted(1);
                builder.setName(group.getName());
                builder.setBigAvatar(group.getBigAvatar());
                builder.setEnrolTime(group.getEnrolTime());
                builder.setDescription(group.getDescription());
                builder.setGroupJid(groupJid);
                builder.setSmallAvatar(group.getSmallAvatar());
                builder.setSchoolInfo(group.getSchoolInfo());
                builder.setJoinStatus(group.getJoinStatus());

                PIMEGroup.Group grp = builder.build();
                info.detail.setGroup(grp);
                cache.put(groupJid, info);
            }
        }
    }

    /**
     * Any exception from the DAO call, including one from a null DAO, is printed and turned into a
     * null result.
     */
    public ContactEntry getMember(String groupJid, String memberJid) {
        try {
            if (!TextUtils.isEmpty(groupJid)) {
                return ChatDatabase.groupNoticeDao.getGroupMember(groupJid, memberJid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void removeGroup(String groupJid) {
        if (!TextUtils.isEmpty(groupJid)) {
            if (cache.containsKey(groupJid)) {
                cache.remove(groupJid);
            }
        }
    }

    /**
     * Example: a group with an empty name and JID g1 gives g1, and a null group gives an empty
     * string.
     */
    public static String getDisplayName(PIMEGroup.Group group) {
        String displayName = "";
        if (group == null) {
            displayName = "";
        } else {
            displayName = group.getName();
            if (StringUtil.isEmpty(displayName)) {
                displayName = group.getGroupJid();
            }
        }
        return displayName;
    }
}
