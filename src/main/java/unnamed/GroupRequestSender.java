/*
 * Sends group operations for the signed-in user along two routes. The packet route builds a
 * ChatMessage in sendGroupAction, then stamps and wraps it in sendPacket, and reports through a
 * SendPacketCallback; the public create, apply, approve, join, update and member methods each pick
 * its receiver, body type and packet type. The RPC route sends a GroupActionReq over the secondary
 * channel in sendGroupRequest, and the load and refresh methods parse the GroupActionRsp and post
 * GroupEvents, most also writing the group database. Both routes read the user's JID from
 * ClientSession.rootNode.currentUser.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupRequestSender {

    /**
     * The first callback argument is 1 on both success and failure, so callers tell them apart by
     * whether the parsed SendPacketRsp is null. A null callback skips the parse on success.
     */
    private void sendPacket(final SendPacketCallback callback, final ChatMessage packet) {
        ImRequestSender.SendCallback sendCallback = new ImRequestSender.SendCallback() {
            @Override
            public void onResult(boolean success, byte[] ret, Object obj) {
                try {
                    if(success) {
                        if (callback == null) {
                            return;
                        }
                        PIMEMessage.SendPacketRsp msg = PIMEMessage.SendPacketRsp.newBuilder().mergeFrom(ret).build();
                        callback.onSendPacketResponse(1, packet, msg);
                    } else {
                        // Throwing here routes a failed send into the same catch as a parse
                        // failure, so both report a null response.
                        throw new Exception("success=false");
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onSendPacketResponse(1, packet, null);
                    }
                }
            }
        };

        // Time and device id are written into the packet's own builder, so they stay visible on
        // the ChatMessage handed back in the callback.
        packet.packetBuilder.setSrccts(System.currentTimeMillis());
        packet.packetBuilder.setSrcdeviceid(ClientSettings.getInstance().getDeviceInfo().getMethodName());
        PIMEMessage.SendPacketReq.Builder req = PIMEMessage.SendPacketReq.newBuilder();
        req.setReqbase(RequestDefaults.baseRequest);
        // The builder is cloned before building so the request holds a snapshot while the
        // ChatMessage keeps an editable builder.
        req.setPacket(packet.packetBuilder.clone().build());

        ImRequestSender.sendPacket(sendCallback, req);
    }

    /**
     * Source is the current user and destination is receiver; body bytes are attached only when
     * body is non-null, as in approval replies. Any failure while building or sending, such as a
     * missing session, reports (1, null, null) with no packet.
     */
    private void sendGroupAction(String receiver, PIMEMessage.BodyGROUPAction.Builder body, int bodyType, SendPacketCallback callback, int packetType) {
        try {
            ChatMessage packet = new ChatMessage();
            packet.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
            packet.packetBuilder.setDstid(receiver);
            packet.packetBuilder.setPackettype(packetType);
            packet.packetBuilder.setBodytype(bodyType);
            if(body != null) {
                packet.packetBuilder.setBody(body.build().toByteString());
            }
            sendPacket(callback, packet);
        } catch(Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onSendPacketResponse(1, null, null);
            }
        }
    }

    /**
     * Carries the stored xsid and JID of the current user plus the operation; group is attached
     * only when given, and the group-list request omits it. Unlike sendGroupAction, nothing here
     * catches exceptions, so a failure reaches the caller.
     */
    private void sendGroupRequest(String receiver, PIMEGroup.GroupActionOp groupActionOp, PIMEGroup.Group.Builder group, RpcCallback callback) {
        PIMEGroup.GroupActionReq.Builder builder = PIMEGroup.GroupActionReq.newBuilder();
        builder.setXsid(ClientSession.rootNode.currentUser.getStoredXsid());
        builder.setJid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        builder.setType(groupActionOp);
        if (group != null) {
            builder.setGroup(group.build());
        }
        ClientSession.secondaryChannel.sendCallback(receiver, builder.build().toByteArray(), 15000L, callback);
    }

    /**
     * Name and description are set only when non-empty and category only when positive, so unset
     * fields keep protobuf defaults; members become the body's JID list. Sent to the fixed system
     * group receiver with body type 404 and packet type 0.
     */
    public void createGroup(String groupName, String groupDesc, int category, ArrayList<String> members, SendPacketCallback callback) {
        PIMEMessage.BodyGROUPAction.Builder body = PIMEMessage.BodyGROUPAction.newBuilder();
        body.addAllJids(members);
        PIMEGroup.Group.Builder builder = PIMEGroup.Group.newBuilder();
        if (!TextUtils.isEmpty(groupName)) {
            builder.setName(groupName);
        }
        if (!TextUtils.isEmpty(groupDesc)) {
            builder.setDescription(groupDesc);
        }
        if (category > 0) {
            builder.setCategory(category);
        }
        body.setGroup(builder.build());
        String receiver = "system.group@chatapp.example";
        sendGroupAction(receiver, body, 404, callback, 0);
    }

    /**
     * No body is sent; the request id is the destination, and isJoin only chooses body type 417
     * over 403.
     */
    public void sendApprovalReply(boolean isJoin, String reqId, SendPacketCallback callback) {
        if (isJoin) {
            sendGroupAction(reqId, null, 417, callback, 1);
        } else {
            sendGroupAction(reqId, null, 403, callback, 1);
        }
    }

    /**
     * The body's group holds only the JID, next to the request id; bodyType comes from the caller.
     */
    public void sendGroupOp(String groupJid, String requestId, int bodyType, SendPacketCallback callback) {
        PIMEMessage.BodyGROUPAction.Builder body = PIMEMessage.BodyGROUPAction.newBuilder();
        body.setRequestId(requestId);
        PIMEGroup.Group.Builder builder = PIMEGroup.Group.newBuilder();
        builder.setGroupJid(groupJid);
        body.setGroup(builder);
        String receiver = "system.group@chatapp.example";
        sendGroupAction(receiver, body, bodyType, callback, 1);
    }

    /**
     * Addressed to the group itself with the admin JID and request id; the apply text is attached
     * only for body type 402 with non-empty text.
     */
    public void sendJoinRequest(String groupJid, String admin, String reqId, String applyTxt, int groupChatOp, SendPacketCallback callback) {
        PIMEMessage.BodyGROUPAction.Builder body = PIMEMessage.BodyGROUPAction.newBuilder();
        body.setJid(admin);
        body.setRequestId(reqId);
        if (groupChatOp == 402 && !TextUtils.isEmpty(applyTxt)) {
            body.setApplyTxt(applyTxt);
        }
        sendGroupAction(groupJid, body, groupChatOp, callback, 1);
    }

    /**
     * Goes to the system group receiver with packet type 0, like createGroup. The reason is set
     * before sendGroupAction's try block, so a protobuf setter failure on null reaches the caller
     * instead of the callback.
     */
    public void sendApplyGroup(String groupJid, String reason, SendPacketCallback callback) {
        PIMEMessage.BodyGROUPAction.Builder body = PIMEMessage.BodyGROUPAction.newBuilder();
        body.setApplyTxt(reason);
        PIMEGroup.Group.Builder group = PIMEGroup.Group.newBuilder().setGroupJid(groupJid);
        body.setGroup(group.build());
        String receiver = "system.group@chatapp.example";
        sendGroupAction(receiver, body, 400, callback, 0);
    }

    /**
     * groups is built here, outside sendGroupAction's error handling, and the packet is addressed
     * to groupJid with the caller's body type.
     */
    public void sendGroupUpdate(String groupJid, PIMEGroup.Group.Builder groups, int groupchatop, SendPacketCallback callback) {
        PIMEMessage.BodyGROUPAction.Builder body = PIMEMessage.BodyGROUPAction.newBuilder();
        body.setGroup(groups.build());
        sendGroupAction(groupJid, body, groupchatop, callback, 1);
    }

    /**
     * Single-member form of sendMembersAction: one JID instead of a list, with the same receiver
     * and packet type.
     */
    public void sendMemberAction(String groupJid, String jid, int memberOp, SendPacketCallback callback) {
        PIMEMessage.BodyGROUPAction.Builder body = PIMEMessage.BodyGROUPAction.newBuilder();
        body.setJid(jid);
        sendGroupAction(groupJid, body, memberOp, callback, 1);
    }

    public void sendMembersAction(String groupJid, ArrayList<String> members, int memberOp, SendPacketCallback callback) {
        PIMEMessage.BodyGROUPAction.Builder body = PIMEMessage.BodyGROUPAction.newBuilder();
        body.addAllJids(members);
        sendGroupAction(groupJid, body, memberOp, callback, 1);
    }

    /**
     * Replaces the stored group list with the server's. Saving comes before the network reload and
     * the RefreshEvent, so anything they trigger that reads the database sees the new rows. Errors
     * are only printed, so listeners get no event on failure.
     */
    public void loadGroupList() {
        RpcCallback callback = new RpcCallback() {
            @Override
            public void onResponse(byte[] retBytes, Object extra) {
                try {
                    PIMEGroup.GroupActionRsp resp = PIMEGroup.GroupActionRsp.parseFrom(retBytes);
                    List<PIMEGroup.Group> groups = resp.getGroupList().getGroupList();
                    ArrayList<GroupInfo> groupList = new ArrayList<>();
                    for (PIMEGroup.Group group : groups) {
                        GroupInfo groupInfo = new GroupInfo();
                        groupInfo.detail.setGroup(group);
                        groupInfo.groupJid = group.getGroupJid();
                        groupInfo.name = group.getName();
                        // firstLetter is an uppercase letter or "#", as built by LetterIndexUtils.
                        HashMap<String, String> map = LetterIndexUtils.buildLetterIndex(AppContextHolder.getInstance(), group.getName(), null, null);
                        groupInfo.firstLetter = map.get(LetterIndexUtils.firstLetterKey);
                        groupList.add(groupInfo);
                    }
                    ChatDatabase.groupNoticeDao.saveGroups(groupList);
                    ClientSession.rootNode.getNetwork().reload();
                    AppState.getSessionHandle().post(new GroupEvents.RefreshEvent());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RpcException2 error) {
                error.printStackTrace();
            }
        };
        String receiver = "2.4";
        sendGroupRequest(receiver, PIMEGroup.GroupActionOp.EGroupActionType_GetGroupList, null, callback);
    }

    /**
     * Fetches one group without storing it. A response whose group has no JID posts nothing; parse
     * failures and RPC errors both post ret 3 with a null group.
     */
    public void loadGroupInfo(String groupJid) {
        RpcCallback callback = new RpcCallback() {
            @Override
            public void onResponse(byte[] retBytes, Object extra) {
                try {
                    PIMEGroup.GroupActionRsp resp = PIMEGroup.GroupActionRsp.parseFrom(retBytes);
                    PIMEGroup.Group group =  resp.getGroup();
                    if (group != null && !TextUtils.isEmpty(group.getGroupJid())) {
                        AppState.getSessionHandle().post(new GroupEvents.GroupInfoEvent(resp.getRet(), groupJid, group));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    AppState.getSessionHandle().post(new GroupEvents.GroupInfoEvent(3, groupJid, null));
                }
            }

            @Override
            public void onError(RpcException2 error) {
                AppState.getSessionHandle().post(new GroupEvents.GroupInfoEvent(3, groupJid, null));
            }
        };
        String receiver = "2.11";
        PIMEGroup.Group.Builder builder = PIMEGroup.Group.newBuilder();
        builder.setGroupJid(groupJid);
        sendGroupRequest(receiver, PIMEGroup.GroupActionOp.EGroupActionType_GetGroupInfo, builder, callback);
    }

    /**
     * Unlike loadGroupInfo, this stores the group, updates the network's in-memory copy, rebuilds
     * and saves the member list, then posts GroupMembersEvent before GroupInfoEvent. A group
     * without a JID posts the server ret with a null group; processing failures post 2 and RPC
     * errors post 3.
     */
    public void refreshGroupInfo(String groupJid) {
        RpcCallback callback = new RpcCallback() {
            @Override
            public void onResponse(byte[] retBytes, Object extra) {
                try {
                    PIMEGroup.GroupActionRsp resp = PIMEGroup.GroupActionRsp.parseFrom(retBytes);
                    PIMEGroup.Group group = resp.getGroup();
                    if (group != null && !TextUtils.isEmpty(group.getGroupJid())) {
                        Logger2.print("群组jid=="+group.getGroupJid()+"======名称="+group.getName()+"===isdelete="+group.getIsDeleted());

                        GroupInfo groupInfo = new GroupInfo();
                        groupInfo.detail.setGroup(group);
                        groupInfo.groupJid = group.getGroupJid();
                        groupInfo.name = group.getName();
                        HashMap<String, String> map = LetterIndexUtils.buildLetterIndex(AppContextHolder.getInstance(), group.getName(), null, null);
                        groupInfo.firstLetter = map.get(LetterIndexUtils.firstLetterKey);
                        ChatDatabase.groupNoticeDao.saveGroup(groupInfo);

                        List<PIMEGroup.GroupUser> users = group.getGroupUserListList();
                        List<PIMEGroup.GroupUser> admins = group.getGroupAdminListList();


                        PIMEGroup.Group grp = group.toBuilder().build();
                        ClientSession.rootNode.getNetwork().updateGroup(grp);
                        Logger2.print("更新缓存群组jid=="+group.getGroupJid()+"======名称="+group.getName()+"===isdelete="+group.getIsDeleted());

                        ArrayList<ContactEntry> list = new ArrayList<>();
                        ArrayList<String> xsids = new ArrayList<>();
                        for (int i=0;i<admins.size();i++) {
                            PIMEGroup.GroupUser u = admins.get(i);
                            xsids.add(u.getJid());
                            // Fields are reused as they stand: pinyin holds the group JID, name
                            // the user JID, email and phone the nickname, and remark the user
                            // name.
                            ContactEntry entry = new ContactEntry();
                            // Only this admin loop assigns the owner role, so an owner missing
                            // from the admin list is stored as a plain member.
                            if (u.getJid().equals(group.getOwnerJid())) {
                                entry.sortType = GroupDatabaseHelper.ROLE_OWNER;
                            } else {
                                entry.sortType = GroupDatabaseHelper.ROLE_ADMIN;
                            }
                            entry.pinyin = group.getGroupJid();
                            entry.name = u.getJid();
                            entry.email = u.getNickName();
                            entry.remark = u.getUserName();
                            entry.phone = u.getNickName();
                            // Because phone and email both hold the nickname, the sort keys come
                            // from the nickname and fall back to the user name when it is empty.
                            HashMap<String, String> indexMap = LetterIndexUtils.buildLetterIndex(AppContextHolder.getInstance(), entry.phone, entry.email, entry.remark);
                            entry.sortKey = indexMap.get(LetterIndexUtils.firstLetterKey);
                            entry.sortLetter = indexMap.get(LetterIndexUtils.allLetterKey);

                            list.add(entry);
                        }

                        // members already listed as admins are skipped
                        for (PIMEGroup.GroupUser u : users) {
                            // Example: admins A (owner) and B with users A, B and C give A as
                            // owner, B as admin and C as member, in that order.
                            if (!xsids.contains(u.getJid())) {
                                xsids.add(u.getJid());
                                ContactEntry entry = new ContactEntry();
                                entry.sortType = GroupDatabaseHelper.ROLE_MEMBER;
                                entry.pinyin = group.getGroupJid();
                                entry.name = u.getJid();
                                entry.email = u.getNickName();
                                entry.remark = u.getUserName();
                                entry.phone = u.getNickName();
                                HashMap<String, String> indexMap = LetterIndexUtils.buildLetterIndex(AppContextHolder.getInstance(), entry.phone, entry.email, entry.remark);
                                entry.sortKey = indexMap.get(LetterIndexUtils.firstLetterKey);
                                entry.sortLetter = indexMap.get(LetterIndexUtils.allLetterKey);

                                list.add(entry);
                            }
                        }
                        // Saving comes before posting, so a listener that queries the database
                        // finds the new members.
                        ChatDatabase.groupNoticeDao.saveGroupMembers(group.getGroupJid(), list, true);
                        AppState.getSessionHandle().post(new GroupEvents.GroupMembersEvent(group.getGroupJid(), list));

                        AppState.getSessionHandle().post(new GroupEvents.GroupInfoEvent(resp.getRet(), groupJid, group));
                    } else {
                        AppState.getSessionHandle().post(new GroupEvents.GroupInfoEvent(resp.getRet(), groupJid, null));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    AppState.getSessionHandle().post(new GroupEvents.GroupInfoEvent(2, groupJid, null));
                }
            }

            @Override
            public void onError(RpcException2 error) {
                error.printStackTrace();
                AppState.getSessionHandle().post(new GroupEvents.GroupInfoEvent(3, groupJid, null));
            }
        };
        String receiver = "2.5";
        PIMEGroup.Group.Builder builder = PIMEGroup.Group.newBuilder();
        builder.setGroupJid(groupJid);
        sendGroupRequest(receiver, PIMEGroup.GroupActionOp.EGroupActionType_GetGroupInfo, builder, callback);
    }

    /**
     * Marks each user in the admin-list response as admin, or as owner when the JID matches
     * ownerJid, in the stored member table, then posts those users. A failing DAO update aborts
     * the loop and the event, and errors are only printed.
     */
    public void loadAdminList(final String groupjid) {
        RpcCallback callback = new RpcCallback() {
            @Override
            public void onResponse(byte[] retBytes, Object extra) {
                try {
                    PIMEGroup.GroupActionRsp resp = PIMEGroup.GroupActionRsp.parseFrom(retBytes);
                    PIMEGroup.Group group = resp.getGroup();
                    List<PIMEGroup.GroupUser> members = group.getGroupUserListList();
                    if (members != null) {
                        for (int j=0; j<members.size(); j++) {
                            int role = GroupDatabaseHelper.ROLE_ADMIN;
                            String xsid = members.get(j).getJid();
                            if (xsid.equals(group.getOwnerJid())) {
                                role = GroupDatabaseHelper.ROLE_OWNER;
                            }
                            ChatDatabase.groupNoticeDao.updateMemberRole(groupjid,members.get(j).getJid(), role);
                        }
                    }
                    AppState.getSessionHandle().post(new GroupEvents.GroupAdminsEvent(groupjid, members));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RpcException2 error) {
                error.printStackTrace();
            }
        };
        String receiver = "2.6";
        PIMEGroup.Group.Builder builder = PIMEGroup.Group.newBuilder();
        builder.setGroupJid(groupjid);
        sendGroupRequest(receiver, PIMEGroup.GroupActionOp.EGroupActionType_GetAdminList, builder, callback);
    }
}
