/*
 * Loads a group's member list from the database, fills in display and sort data, and publishes it,
 * or triggers a server refresh when the local list looks stale. In refresh mode it first sends at
 * most one notice as what 5. It then always drops the cached group and asks the server for fresh
 * group info, without delivering any members. Otherwise it reads all members, or those of one role
 * when index is 0 or more. A full list of one member or fewer also triggers a refresh. For members
 * with no sort letter it copies nickname and remark from the user info cache and builds letter
 * indexes, retrying up to five passes. It then sends the list as what 1301 and posts a
 * GroupMembersEvent.
 */
package unnamed;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 加载群成员
 */
public class GroupMemberLoader implements Runnable {

    private String groupJid;
    private Handler handler;
    private boolean refreshOnly = false;
    /**
     * A negative value loads all members; otherwise it is passed to getMembersByRole as the role.
     */
    private int index = -1;

    public GroupMemberLoader(String jid) {
        this.groupJid = jid;
    }

    public GroupMemberLoader(String jid, Handler callback) {
        this.groupJid = jid;
        this.handler = callback;
    }

    public GroupMemberLoader(String jid, Handler callback, int index) {
        this.groupJid = jid;
        this.handler = callback;
        this.index = index;
    }

    public GroupMemberLoader(String groupJid, Handler callback, boolean refresh) {
        this.groupJid = groupJid;
        this.handler = callback;
        this.refreshOnly = refresh;
    }

    @Override
    public void run() {
        if (refreshOnly) {
            ArrayList<Notice> items = ChatDatabase.orgDao.getNotices(groupJid, 0L, 1, true);
            if (handler != null) {
                android.os.Message message = handler.obtainMessage();
                message.what = 5;
                message.obj = items;
                handler.sendMessage(message);
            }
        }
        ArrayList<ContactEntry> members;
        if (index < 0)
            members = ChatDatabase.groupNoticeDao.getGroupMembers(groupJid);
        else
            members = ChatDatabase.groupNoticeDao.getMembersByRole(groupJid, index);

        // A role-filtered list never triggers a refresh, even when it is small.
        if (refreshOnly || (index < 0 && (members == null || members.size() <= 1))) {
            // remove cached info
            ClientSession.rootNode.getNetwork().removeGroup(groupJid);
            ClientSession.rootNode.friendManager.refreshGroupInfo(groupJid);
        } else {
            int failed = 0, i = 0;
            do {
                // Reset on each pass, so the loop condition reflects only the latest pass; members
                // filled on earlier passes are skipped because their sortLetter is no longer
                // empty.
                failed = 0;
                for (int j = 0; j < members.size(); j++) {
                    ContactEntry entry = members.get(j);
                    if (TextUtils.isEmpty(members.get(j).sortLetter)) {
                        UserInfo2 info = UserInfoCache.getInstance().getUserInfo(entry.name);
                        if (info != null) {
                            // The nickname is stored in entry.phone, and that field is what
                            // buildLetterIndex receives along with email and remark.
                            entry.phone = info.nickname;
                            entry.remark = info.markname;
                            HashMap<String, String> letters = LetterIndexUtils.buildLetterIndex(
                                    AppContextHolder.getInstance(), entry.phone,
                                    entry.email, entry.remark);
                            // sortKey gets the first-letter entry and sortLetter gets the
                            // all-letters entry of the index.
                            members.get(j).sortKey = letters.get(LetterIndexUtils.firstLetterKey);
                            members.get(j).sortLetter = letters.get(LetterIndexUtils.allLetterKey);
                        } else
                            failed++;
                    }
                }
            } while (++i < 5 && failed != 0);

            if (handler != null) {
                android.os.Message message = handler.obtainMessage();
                message.what = 1301;
                message.obj = members;
                handler.sendMessage(message);
            }
            AppState.getSessionHandle().post(
                    new GroupEvents.GroupMembersEvent(groupJid, members));
        }
    }

}
