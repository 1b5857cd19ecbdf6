/*
 * Creates a group on the server and gives the caller the new group JID plus a list of avatar URLs
 * for building a group picture. The constructor shortens the name. run calls createGroup with the
 * member JID list. On a successful reply the callback parses the group from the returned packet,
 * stores it in the database and sets what to 0. Otherwise what stays 1 and the JID stays empty.
 * When a handler is set, the bundle of JID and avatars is built and sent in finally, in every
 * case.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 创建群组，并返回群成员头像
 */
public class GroupPicShareTask implements Runnable {
    private Handler handler;
    /**
     * Holds member JIDs: they are passed to createGroup and looked up one by one in the callback.
     */
    private ArrayList<String> picUrls;
    private String groupName;

    public GroupPicShareTask(Handler handler, String name, ArrayList<String> urls) {
        this.handler = handler;
        if (!TextUtils.isEmpty(name)) {
            // Example: "Alice,Bob,Carol" (15 chars) becomes "Alice,Bob," plus "...", which no
            // longer ends in a comma. A short name such as "Alice,Bob," only loses its trailing
            // comma, giving "Alice,Bob".
            if (name.trim().length() > 10) {
                name = name.substring(0, 10) + "...";
            }
            if (name.endsWith(",")) {
                name = name.substring(0, name.length() - 1);
            }
        } else {
            name = "群组";
        }
        this.groupName = name;
        this.picUrls = urls;
    }

    @Override
    public void run() {
        try {

            SendPacketCallback picCallback = new SendPacketCallback() {
                @Override
                public void onSendPacketResponse(int event, ChatMessage request, PIMEMessage.SendPacketRspOrBuilder info) {
                    //判断是否成功，然后给建群页面返回消息，页面需要修改ui
                    int msg = 1;
                    String groupJid = "";
                    try {
                        // The body is parsed only for a reply with ret 0 that also carries a
                        // packet.
                        if (info != null && info.getRet() == 0 && info.hasPacket()) {
                            PIMEMessage.BodyGROUPAction bodyGroupAction = PIMEMessage.BodyGROUPAction.parseFrom(info.getPacket().getBody());
                            PIMEGroup.Group group = bodyGroupAction.getGroup();
                            GroupInfo localGroup = new GroupInfo();
                            localGroup.detail.setGroup(group);
                            localGroup.name = group.getName();
                            groupJid = group.getGroupJid();
                            localGroup.groupJid = groupJid;
                            // Only the group name feeds the letter index; email and remark are
                            // passed as null.
                            HashMap<String, String> letters = LetterIndexUtils.buildLetterIndex(
                                    AppContextHolder.getInstance(), group.getName(),
                                    null, null);
                            localGroup.firstLetter = letters.get(LetterIndexUtils.firstLetterKey);

                            // cache the group
                            ClientSession.rootNode.getNetwork().updateGroup(group);
                            ChatDatabase.groupNoticeDao.saveGroup(localGroup);
                            ClientSession.rootNode.getNetwork().removeGroup(group.getGroupJid());
                            msg = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (handler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("groupJID", groupJid);
                            ArrayList<String> result = new ArrayList<String>();
                            // The current user's avatar comes first when it is non-empty, then one
                            // entry per member JID in the given order. A member without a photo
                            // gets a placeholder containing its JID.
                            String defaultAvatar = UserInfoCache.getInstance().getUserInfo(ClientSession.rootNode.currentUser.userBuilder.getJid()).photoUrl;
                            if (!TextUtils.isEmpty(defaultAvatar))
                                result.add(defaultAvatar);
                            for (String jid : picUrls) {
                                UserInfo2 userInfo = UserInfoCache.getInstance().getUserInfo(jid);
                                if (!TextUtils.isEmpty(userInfo.photoUrl))
                                    result.add(userInfo.photoUrl);
                                else
                                    result.add("错误图片地址:" + jid);
                            }
                            bundle.putStringArrayList("pic", result);
                            // The bundle travels as the message obj, not through setData.
                            handler.obtainMessage(msg, bundle).sendToTarget();
                        }
                    }
                }
            };
            ClientSession.rootNode.friendManager.createGroup(groupName, null, 0, picUrls, picCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
