/*
 * Submits a list of member JIDs for a group through sendGroupMembers and, when that succeeds,
 * deletes those JIDs from the local member table. It then reloads the members: if none remain, the
 * group is dropped from the network cache; otherwise a GroupMembersEvent carries the remaining
 * list. The handler gets 0 on success and 1 on failure or an exception while sending. A ret other
 * than 1 is ignored.
 */
package unnamed;

import android.os.Handler;

import java.util.ArrayList;

/**
 * 提交群成员列表，成功后更新本地群成员
 */
public class MemberInviteTask implements Runnable {

    private String groupJid;
    private ArrayList<String> memberJids;
    private Handler handler;

    public MemberInviteTask(String groupJid, ArrayList<String> memberJids, Handler handler) {
        this.groupJid = groupJid;
        this.memberJids = memberJids;
        this.handler = handler;
    }

    @Override
    public void run() {

        try {
            final MessageSender.ResultCallback callback = new MessageSender.ResultCallback() {
                @Override
                public void block(int ret, boolean result, ChatMessage extra, int requestCode) {
                    if (ret == 1 && result) {
                        ChatDatabase.groupNoticeDao.deleteMembers(groupJid, memberJids);
                        ArrayList<ContactEntry> members = ChatDatabase.groupNoticeDao.getGroupMembers(groupJid);
                        // An empty remaining list removes the cached group instead of posting a
                        // members event.
                        if (members == null || members.size() == 0) {
                            // remove group
                            ClientSession.rootNode.getNetwork().removeGroup(groupJid);
                        } else {
                            AppState.getSessionHandle().post(
                                    new GroupEvents.GroupMembersEvent(groupJid, members));
                        }
                        if (handler != null)
                            handler.sendEmptyMessage(0);
                    } else if (ret == 1 && !result) {
                        if (handler != null)
                            handler.sendEmptyMessage(1);
                    }
                }
            };
            ClientSession.rootNode.appManager.sendGroupMembers(groupJid, memberJids, callback);
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        }
    }
}
