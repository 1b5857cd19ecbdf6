/*
 * Asks to join a group under a chosen nickname and, once the server accepts, records that nickname
 * locally. run sends a Group holding one GroupUser with only the nickname as operation 418. The
 * reply arrives later in the callback. On success the callback writes the member name to the
 * database, posts a name event and sends 4 to the handler. A null or non-zero response, or an
 * exception while sending, sends 3.
 */
package unnamed;

import android.os.Handler;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

/**
 * 申请进群
 */
public class GroupJoinTask implements Runnable {

    private Handler handler;
    private String groupJid;//目标群JID
    private String nickName;//进群时所用的用户名称

    public GroupJoinTask(Handler handler, String groupJid, String nickName) {
        this.handler = handler;
        this.groupJid = groupJid;
        this.nickName = nickName;
    }

    @Override
    public void run() {
        try {
            SendPacketCallback callback = new SendPacketCallback() {
                @Override
                public void onSendPacketResponse(int event, ChatMessage request, PIMEMessage.SendPacketRspOrBuilder response) {
                    // A null response counts as a failure, the same as a non-zero ret.
                    if (response == null || response.getRet() != 0)
                    {
                        if (handler != null)
                            handler.sendEmptyMessage(3);
                    } else {
                        String account = ClientSession.rootNode.currentUser.userBuilder.getJid();
                        // set group alias name
                        ChatDatabase.groupNoticeDao.updateMemberName(groupJid, account, nickName);
                        AppState.getSessionHandle().post(new GroupEvents.NamePairEvent(account, nickName));

                        if (handler != null)
                            handler.sendEmptyMessage(4);
                    }
                }
            };
            // The builder carries no group JID; the target group is passed separately to
            // sendGroupUpdate.
            PIMEGroup.Group.Builder mBuilder = PIMEGroup.Group.newBuilder();
            PIMEGroup.GroupUser.Builder mCreatorBuilder = PIMEGroup.GroupUser.newBuilder();
            mCreatorBuilder.setNickName(nickName);
            mBuilder.addGroupUserList(mCreatorBuilder.build());

            ClientSession.rootNode.friendManager.sendGroupUpdate(groupJid, mBuilder, 418, callback);
        } catch (Exception e) {
            e.printStackTrace();
            // Only failures before or during sending land here; rejections arrive through the
            // callback instead.
            if (handler != null)
                handler.sendEmptyMessage(3);
        }
    }
}
