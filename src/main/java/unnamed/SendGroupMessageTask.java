/*
 * Sends members action 412 for a chat to a list of recipients through the friend manager, and
 * reports to an optional Handler. Before sending, it reads the chat's members from the local
 * database; the size of that list sets arg1 of the success message. A null response or a non-zero
 * ret sends 1. Success sends 0 with the recipients as obj.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.util.ArrayList;

public class SendGroupMessageTask implements Runnable {

    private String chatId;
    private ArrayList<String> recipients;
    private Handler handler;

    public SendGroupMessageTask(String chatId, ArrayList<String> recipients, Handler handler) {
        this.chatId = chatId;
        this.recipients = recipients;
        this.handler = handler;
    }

    @Override
    public void run() {
        final ArrayList<String> groups = new ArrayList<String>();
        final ArrayList<ContactEntry> list = ChatDatabase.groupNoticeDao.getGroupMembers(chatId);
        if (list != null) {
            for (ContactEntry ce : list) {
                groups.add(ce.name);
            }
        }

        final SendPacketCallback callback = new SendPacketCallback() {
            @Override
            public void onSendPacketResponse(int resultCode, ChatMessage chatMessage, PIMEMessage.SendPacketRspOrBuilder rsp) {
                // resultCode is not consulted; only the response object and its ret decide
                // success.
                if (rsp == null || rsp.getRet() != 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
                    return;
                }

                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = recipients;
                    // arg1 is 0 when the group has reached GroupAvatarTask.MAX_IMAGES, and 1 when
                    // it is smaller or the list is missing.
                    if (list != null && list.size() >= GroupAvatarTask.MAX_IMAGES) {
                        msg.arg1 = 0;
                    } else {
                        msg.arg1 = 1;
                    }
                    handler.sendMessage(msg);
                }
            }
        };
        // The callback runs when the send completes, so the member list read above reflects the
        // database as it was before this action.
        ClientSession.rootNode.friendManager.sendMembersAction(chatId, recipients, 412, callback);
    }
}
