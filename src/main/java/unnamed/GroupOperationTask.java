/*
 * Sends a member action, identified by requestCode, for one user in a group, and updates that
 * member's role in the local database once the server accepts it. Code 414 sets the owner role,
 * and every other accepted code sets the plain member role. The handler gets a message whose what
 * equals requestCode. Its data bundle carries groupJID and a boolean result, which is false for a
 * null or non-zero response.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

/**
 * 对群操作
 */
public class GroupOperationTask implements Runnable {

    /**
     * Package-private and set only by the constructor.
     */
    String groupJid, userJid;
    Handler handler = null;
    int requestCode;

    public GroupOperationTask(Handler handler, int requestCode, String userJid, String groupJid) {
        this.handler = handler;
        this.requestCode = requestCode;
        this.userJid = userJid;
        this.groupJid = groupJid;
    }

    @Override
    public void run() {
        SendPacketCallback callback = new SendPacketCallback() {
            @Override
            public void onSendPacketResponse(int event, ChatMessage request, PIMEMessage.SendPacketRspOrBuilder response) {
                if (response == null || response.getRet() != 0) {
                    if (handler != null) {
                        android.os.Message message = handler.obtainMessage(requestCode);
                        Bundle bundle = new Bundle();
                        bundle.putString("groupJID", groupJid);
                        bundle.putBoolean("result", false);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                } else {
                    if (requestCode == 414) {
                        // The role is written before the handler message, so a receiver that
                        // re-reads the member list sees the new role.
                        ChatDatabase.groupNoticeDao.updateMemberRole(groupJid, userJid, GroupDatabaseHelper.ROLE_OWNER);
                    } else {
                        ChatDatabase.groupNoticeDao.updateMemberRole(groupJid, userJid, GroupDatabaseHelper.ROLE_MEMBER);
                    }
                    if (handler != null) {
                        android.os.Message message = handler.obtainMessage(requestCode);
                        Bundle bundle = new Bundle();
                        bundle.putString("groupJID", groupJid);
                        bundle.putBoolean("result", true);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                }
            }
        };
        // 向服务端发送消息
        ClientSession.rootNode.friendManager.sendMemberAction(groupJid, userJid, requestCode, callback);
    }
}
