/*
 * Sends the reply to a pending group request, either approving or rejecting it. Request code 406
 * becomes member action 407 to approve or 408 to reject, and approving first drops the cached
 * group. Code 400 becomes a join request, 401 or 402, with inviter, applicant and reason. The
 * handler gets 0 when the server accepts and 1 on a null or failed response. Any other request
 * code also gets 1, without sending anything.
 */
package unnamed;

import android.os.Handler;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

/**
 * 审核进群入群
 */
public class GroupReviewTask implements Runnable {

    private Handler handler;
    private int requestCode = -1;
    private boolean agree = false;
    private String inviterJid, groupJid, userJid;
    /**
     * The constructor always overwrites this default, even with null.
     */
    private String reason = "拒绝原因:当前用户拒绝你加入群";

    public GroupReviewTask(Handler handler, int requestCode, boolean agree, String inviter, String group, String applicant, String reason) {
        this.handler = handler;
        this.requestCode = requestCode;
        this.agree = agree;
        this.inviterJid = inviter;
        this.groupJid = group;
        this.userJid = applicant;
        this.reason = reason;
    }

    @Override
    public void run() {

        SendPacketCallback callback = new SendPacketCallback() {
            @Override
            public void onSendPacketResponse(int event, ChatMessage request,
                                             PIMEMessage.SendPacketRspOrBuilder response) {
                if (response != null && response.getRet() == 0)
                {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        };

        if (requestCode == 406) {
            int status = 407;
            if (!agree) {
                status = 408;
            } else {
                // The cached group is dropped only on approval, before the action is sent.
                ClientSession.rootNode.getNetwork().removeGroup(groupJid);
            }

            ClientSession.rootNode.friendManager.sendMemberAction(groupJid, userJid, status, callback);

        } else if (requestCode == 400) {

            int status = 401;
            if (!agree) {
                status = 402;
            }

            ClientSession.rootNode.friendManager.sendJoinRequest(groupJid, inviterJid, userJid, reason, status, callback);
        } else {
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        }
    }
}
