/*
 * Removes the current user from a group, either after the server confirms or purely locally. With
 * localOnly set, run calls leaveGroup at once. Otherwise it sends an approval reply carrying
 * isOwner and calls leaveGroup only when the reply has ret 0. leaveGroup rebuilds the group avatar
 * from the other members' photos, removes the group's conversation from the session list and drops
 * the group from the network cache and database. It then notifies the handler with 2, or the event
 * bus when there is no handler, and posts a sync-started event.
 */
package unnamed;

import android.os.Handler;
import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.util.ArrayList;

/**
 * 离开群聊
 */
public class GroupLeaveTask implements Runnable {

    private Handler handler;
    private String groupJid;
    /**
     * Only the second constructor sets this, and it leaves handler null, so local leaves report
     * through the event bus.
     */
    private boolean localOnly = false;
    private boolean isOwner = false;

    public GroupLeaveTask(Handler handler, String groupJid, boolean isOwner) {
        this.handler = handler;
        this.groupJid = groupJid;
        this.isOwner = isOwner;
    }

    public GroupLeaveTask(String groupJid, boolean localOnly) {
        this.groupJid = groupJid;
        this.localOnly = localOnly;
    }

    @Override
    public void run() {
        if (localOnly)
            leaveGroup();
        else {
            SendPacketCallback callback = new SendPacketCallback() {
                @Override
                public void onSendPacketResponse(int event, ChatMessage request, PIMEMessage.SendPacketRspOrBuilder response) {
                    if (response == null || response.getRet() != 0) {
                        // If a success message 2 is still queued, the failure message 3 is not
                        // sent after it.
                        if (handler != null && !handler.hasMessages(2))
                            handler.sendEmptyMessage(3);
                    } else {
                        leaveGroup();
                    }
                }
            };

            ClientSession.rootNode.friendManager.sendApprovalReply(isOwner, groupJid, callback);
        }
    }

    private void leaveGroup() {
        try {
            // The avatar must be built before deleteGroup below, because collectMemberAddresses
            // reads the member rows it removes.
            ArrayList<String> addresses = collectMemberAddresses();
            new GroupAvatarTask(null, groupJid, addresses).run();
            // remove the session
            int idx = ClientSession.rootNode.getSession().settings.findIndex(groupJid);
            ConversationController controller = new ConversationController();
            controller.conversation = ClientSession.rootNode.getSession().state.sessions.get(idx);
            ConversationController.syncConversationDisplay(0, controller.conversation.conversation.getOtherid());
            ClientSession.rootNode.getSession().settings.removeSession(idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientSession.rootNode.getNetwork().removeGroup(groupJid);
        ChatDatabase.groupNoticeDao.deleteGroup(groupJid);
        // Without a handler, a JidOnlyEvent carries the group JID to subscribers instead.
        if (handler != null) {
            handler.sendEmptyMessage(2);
        } else {
            AppState.getSessionHandle().post(
                    new GroupEvents.JidOnlyEvent(groupJid));
        }
        AppState.getSessionHandle().post(new Events.SyncStartedEvent());
    }

    /**
     * 获取群成员头像
     */
    ArrayList<String> collectMemberAddresses() {
        // Builds one avatar URL per member except the current user, retrying up to five passes
        // while some members lack cached user info. Each pass empties the list first. failed is
        // not reset between passes, so after one miss the loop runs until the sizes match or five
        // passes are done. Example: 4 members, including the current user, all cached: one pass
        // yields 3 URLs, failed stays 0 and the loop ends.
        ArrayList<ContactEntry> members = ChatDatabase.groupNoticeDao.getGroupMembers(groupJid);
        ArrayList<String> addresses = new ArrayList<>();
        if (members != null) {
            int i = 0, failed = 0;
            do {
                addresses.clear();
                for (ContactEntry entry : members) {
                    UserInfo2 info = UserInfoCache.getInstance().getUserInfo(entry.name);
                    if (info != null) {
                        if (!info.jid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
                            String url = info.photoUrl;
                            if (TextUtils.isEmpty(url))
                                url = "空地址";
                            addresses.add(url);
                        }
                    } else {
                        failed++;
                    }
                }
            } while (members.size() != addresses.size() && ++i < 5 && failed > 0);
        }
        return addresses;
    }
}
