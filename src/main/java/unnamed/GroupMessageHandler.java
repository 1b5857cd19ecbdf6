/*
 * Routes incoming group packets by packet type and then body type, keeping three things in step:
 * the group cache reached through ClientSession.rootNode.getNetwork(), the member and group tables
 * in ChatDatabase.groupNoticeDao, and UI events posted on AppState.getSessionHandle(). Packet
 * types 0 and 1 are inspected body type by body type. Most of those branches end by forwarding the
 * packet to session.getSession().settings.dispatchMessage, and some deliberately skip it. Other
 * packet types are forwarded unchanged. The session field must be set before handlePacket runs,
 * because nearly every branch dereferences it.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 所有和群组相关的消息的处理在这里
 */
public class GroupMessageHandler {
    
    /**
     * Supplies the dispatcher, the current user and the contact lookup
     * (getConfig().findContactByJid); left null, any branch touching it throws
     * NullPointerException. Some branches read the current user from here and others from
     * ClientSession.rootNode.
     */
    public AppComponents session = null;

    /**
     * The same body type can mean different work under packet types 0 and 1: 417 under type 0 only
     * removes one member row, while under type 1 it also drops the whole group from the database
     * and the cache.
     */
    public void handlePacket(ChatMessage packet) {

        Logger2.logError("todo:处理收到消息=====packettype==" + packet.packetBuilder.getPackettype() + "===bodytype="
                + packet.packetBuilder.getBodytype());

        if (packet.packetBuilder.getPackettype() == 0) {

            int bodytype = packet.packetBuilder.getBodytype();

            // Actions performed by the current user itself are dropped with no dispatch and no
            // events. For anyone else the packet is dispatched and PacketListEvent(null) is
            // posted; body type 400 first also posts LoadingStateEvent(true).
            if (bodytype == 406 || bodytype == 400) {

                PIMEMessage.BodyGROUPAction groupAction = packet.getGroupActionBody();

                String selfJid = ClientSession.rootNode.currentUser.userBuilder.getJid();

                String jid = groupAction.getJid();

                if (!jid.equals(selfJid)) {
                    session.getSession().settings.dispatchMessage(packet);
                    if (bodytype == 400) {
                        AppState.getSessionHandle().post(new LoadingStateEvent(true));
                    }
                    AppState.getSessionHandle().post(new GroupEvents.PacketListEvent(null));
                }

            } else if (bodytype == 417) {
                
                PIMEMessage.BodyGROUPAction groupAction = packet.getGroupActionBody();

                packet.packetBuilder.getSrcid();
                String dstid = packet.packetBuilder.getDstid();
                String jid = groupAction.getJid();

                // deleteMembers takes a list, so the single leaving jid is wrapped: jid "a"
                // becomes ["a"].
                List<String> removedJIDs = new ArrayList<>();
                removedJIDs.add(jid);

                ChatDatabase.groupNoticeDao.deleteMembers(dstid, removedJIDs);
                
                // The member row is deleted whoever left, but the packet is dispatched only when
                // the leaver is someone other than the current user.
                if (!jid.equals(session.currentUser.userBuilder.getJid())) {
                    session.getSession().settings.dispatchMessage(packet);
                }
            } else if (bodytype == 403) {

                handleGroupDismiss(packet);


            } else if (bodytype == 416) {

                // The request id serves as the group id here; JidEvent is posted only from the
                // DAO's completion callback, after the matching messages are marked.
                String groupId = packet.getGroupActionBody().getRequestId();

                MessagePacketDatabase.CompleteListener completeListener = new MessagePacketDatabase.CompleteListener() {

                    @Override
                    public void onComplete() {
                        AppState.getSessionHandle().post(new GroupEvents.JidEvent(groupId));
                    }
                };

                ChatDatabase.messagePacketDao.markDealedByRequest(groupId, "system.group@chatapp.example", completeListener,
                        3);

            } else if (bodytype == 413) {
                String dstid = packet.packetBuilder.getDstid();
                packet.packetBuilder.getSrcid();
                List<String> removedJIDs = packet.getGroupActionBody().getJidsList();
                // An empty or null jid list means nothing is deleted, dispatched or posted.
                if (removedJIDs != null && removedJIDs.size() > 0) {

                    ChatDatabase.groupNoticeDao.deleteMembers(dstid, removedJIDs);

                    session.getSession().settings.dispatchMessage(packet);

                    AppState.getSessionHandle().post(new Events.MessageListChangedEvent());
                }

            } else if (bodytype == 419 || bodytype == 409) {

                // updateGroupInfo does its own dispatching, so this branch must not dispatch
                // again.
                updateGroupInfo(packet);


            } else {
                session.getSession().settings.dispatchMessage(packet);
            }

        }else if(packet.packetBuilder.getPackettype() == 100){
            // Packet types 100, 200, 201 and 102 get no local handling and are forwarded exactly
            // like the final else branch.
            session.getSession().settings.dispatchMessage(packet);
        }else if(packet.packetBuilder.getPackettype() == 200){
            session.getSession().settings.dispatchMessage(packet);
        }else if(packet.packetBuilder.getPackettype() == 201){
            session.getSession().settings.dispatchMessage(packet);
        }else if (packet.packetBuilder.getPackettype() == 102) {
        	session.getSession().settings.dispatchMessage(packet);
        }else if (packet.packetBuilder.getPackettype() == 1) {

            int bodytype = packet.packetBuilder.getBodytype();

            if (bodytype == 403) {


                handleGroupDismiss(packet);

            } else if (bodytype == 417) {

                PIMEMessage.BodyGROUPAction groupAction = packet.getGroupActionBody();

                packet.packetBuilder.getSrcid();
                String groupId = packet.packetBuilder.getDstid();
                String jid = groupAction.getJid();

                List<String> removedJIDs = new ArrayList<>();
                removedJIDs.add(jid);

                // Order: group row, then cached group, then member row; the TextEvent carries the
                // group id in its text field.
                ChatDatabase.groupNoticeDao.deleteGroup(groupId);
                ClientSession.rootNode.getNetwork().removeGroup(groupId);
                ChatDatabase.groupNoticeDao.deleteMembers(groupId, removedJIDs);

                GroupEvents.TextEvent textEvent = new GroupEvents.TextEvent();
                textEvent.text = groupId;

                AppState.getSessionHandle().post(textEvent);

                if (!jid.equals(session.currentUser.userBuilder.getJid())) {
                    session.getSession().settings.dispatchMessage(packet);
                }

            } else if (bodytype == 404 || bodytype == 405) {

                PIMEMessage.BodyGROUPAction groupAction = packet.getGroupActionBody();

                packet.packetBuilder.getSrcid();
                packet.packetBuilder.getDstid();

                String chatId = packet.chatId;

                List<String> removedJIDs = groupAction.getJidsList();

                // Acts only when the current user is among the listed jids or is the acting jid;
                // otherwise the packet is neither handled nor dispatched.
                if (removedJIDs != null &&

                        (removedJIDs.contains(ClientSession.rootNode.currentUser.userBuilder.getJid()) || groupAction.getJid().equals(ClientSession.rootNode.currentUser.userBuilder.getJid()))) {

                    PIMEGroup.Group group = groupAction.getGroup();
                    // Without a usable group jid, the whole group cache is cleared instead of a
                    // single entry.
                    if (group != null && !TextUtils.isEmpty(group.getGroupJid())) {
                        removeGroup(group.getGroupJid());

                    } else {
                        clearGroupCache();
                    }

                    session.getSession().settings.dispatchMessage(packet);
                }

            } else if (bodytype == 412) {
                String dstid = packet.packetBuilder.getDstid();
                // The cached group is evicted before its new members are stored.
                removeGroup(dstid);

                List<String> joinedJIDs = packet.getGroupActionBody().getJidsList();

                if (joinedJIDs != null && joinedJIDs.size() > 0) {

                    ArrayList<ContactEntry> joinedList = new ArrayList<>();

                    for (String jid : joinedJIDs) {

                        UserSession2 cache = session.getConfig().findContactByJid(jid);

                        // ContactEntry fields are reused: pinyin holds the group jid, name the
                        // member jid, phone the nickname and remark the username. email is never
                        // set, so it reaches buildLetterIndex as null. So do phone and remark when
                        // the contact is not in the local cache.
                        ContactEntry contact = new ContactEntry();
                        contact.pinyin = dstid;
                        contact.name = jid;
                        if (cache != null) {
                            contact.phone = cache.userBuilder.getNickname();
                            contact.remark = cache.userBuilder.getUsername();
                            contact.avatar = ContactUtils.jidToAccount(jid);
                        }

                        HashMap<String, String> sortKeys =
                                LetterIndexUtils.buildLetterIndex(AppContextHolder.getInstance(), contact.phone, contact.email, contact.remark);
                        contact.sortKey = sortKeys.get(LetterIndexUtils.firstLetterKey);
                        contact.sortLetter = sortKeys.get(LetterIndexUtils.allLetterKey);

                        joinedList.add(contact);
                    }

                    // Members are saved and the packet dispatched only when at least one jid was
                    // listed.
                    ChatDatabase.groupNoticeDao.saveGroupMembers(dstid, joinedList, false);
                    session.getSession().settings.dispatchMessage(packet);
                }

            } else if (bodytype == 413) {
                String dstid = packet.packetBuilder.getDstid();
                packet.packetBuilder.getSrcid();
                List<String> removedJIDs = packet.getGroupActionBody().getJidsList();

                // Same as type 0 body 413, except that no MessageListChangedEvent is posted.
                if (removedJIDs != null && removedJIDs.size() > 0) {

                    ChatDatabase.groupNoticeDao.deleteMembers(dstid, removedJIDs);

                    session.getSession().settings.dispatchMessage(packet);
                }

            } else if (bodytype == 407) {

            	String groupJid = packet.packetBuilder.getDstid();
                String jid = packet.getGroupActionBody().getJid();

                
                // Uses the same field mapping as 412 for one added member, without the avatar.
                // This branch stores the member but never dispatches the packet.
                ContactEntry contact = new ContactEntry();
                contact.pinyin = groupJid;
                contact.name = jid;

                UserSession2 cache = session.getConfig().findContactByJid(jid);

                if(cache != null) {

                    contact.phone = cache.userBuilder.getNickname();
                    contact.remark = cache.userBuilder.getUsername();
                }

                HashMap<String, String> sortKeys =
                        LetterIndexUtils.buildLetterIndex(AppContextHolder.getInstance(), contact.phone, contact.email, contact.remark);
                contact.sortKey = sortKeys.get(LetterIndexUtils.firstLetterKey);
                contact.sortLetter = sortKeys.get(LetterIndexUtils.allLetterKey);

                ChatDatabase.groupNoticeDao.saveGroupMember(groupJid, contact);

            } else if (bodytype == 418 || bodytype == 424) {

                // removeGroup skips an empty destination id, yet the packet is still dispatched
                // and the message list refresh still posted.
                removeGroup(packet.packetBuilder.getDstid());

                session.getSession().settings.dispatchMessage(packet);

                AppState.getSessionHandle().post(new Events.MessageListChangedEvent());

            } else if (bodytype == 419 || bodytype == 409) {

                updateGroupInfo(packet);

            } else if (bodytype != 400) {
                // Every other type 1 body type is dispatched; 400 alone falls through and is
                // dropped silently.
                Logger2.logError("leave gourpJId : null");
                session.getSession().settings.dispatchMessage(packet);
            }

        } else {
            session.getSession().settings.dispatchMessage(packet);
        }

    }

	/**
	 * Copies the cached group's protobuf and overwrites only the name (409) or the big avatar
	 * (419) with the incoming group's value. It then pushes the result into the network cache,
	 * saves oldGroup to the database and posts SyncStartedEvent. With no cached group the id is
	 * just removed from the cache.
	 */
	private void updateGroupInfo(ChatMessage packet) {
		
		int bodytype = packet.packetBuilder.getBodytype();
		
		String dstid = packet.packetBuilder.getDstid();
        PIMEMessage.BodyGROUPAction groupAction = packet.getGroupActionBody();

        PIMEGroup.Group newGroup = groupAction.getGroup();

        GroupInfo oldGroup = ClientSession.rootNode.getNetwork().getCachedGroup(dstid);

        if (oldGroup != null) {
        	
        	
        	boolean isReturn = false;
        	PIMEGroup.Group.Builder groupBuilder = PIMEGroup.Group.newBuilder(oldGroup.detail.getGroup());

            switch(bodytype){
                case 409:
                    groupBuilder.setName(newGroup.getName());
                    break;
                case 419:
                    groupBuilder.setBigAvatar(newGroup.getBigAvatar());
                    break;
                default:
                    isReturn = true;
                    break;
            }

            // unknown update types leave the stored group untouched
            if(!isReturn){
                ClientSession.rootNode.getNetwork().updateGroup(groupBuilder.build());

                ChatDatabase.groupNoticeDao.saveGroup(oldGroup);

                AppState.getSessionHandle().post(new Events.SyncStartedEvent());
            }

        }else{
            ClientSession.rootNode.getNetwork().removeGroup(dstid);
        }

        // Name changes (409) are dispatched whether or not a cached group existed; avatar changes
        // (419) never are.
        if(bodytype != 419) {
            session.getSession().settings.dispatchMessage(packet);        	
        }
	}

    /**
     * Empties every cached group, not only the one the packet names.
     */
    private void clearGroupCache() {
        ClientSession.rootNode.getNetwork().cache.clear();
    }

    /**
     * A null or empty jid is ignored. Exceptions from the cache removal are printed and swallowed,
     * so callers carry on with their later steps.
     */
    void removeGroup(String groupJid) {
        try {
            if (!TextUtils.isEmpty(groupJid)) {
                ClientSession.rootNode.getNetwork().removeGroup(groupJid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves body type 403 under both packet types 0 and 1. The group jid comes from the action's
     * group body, not from the packet's destination id. When the current user performed the
     * dismissal, the group is cleaned up locally and two events are posted without dispatching.
     * Otherwise the packet is only dispatched and nothing local is removed.
     */
    void handleGroupDismiss(ChatMessage packet) {
        PIMEMessage.BodyGROUPAction groupAction = packet.getGroupActionBody();

        String groupJid = groupAction.getGroup().getGroupJid();
        if (ClientSession.rootNode.currentUser.userBuilder.getJid().equals(groupAction.getJid())) {

            ClientSession.rootNode.getNetwork().removeGroup(groupJid);
            ChatDatabase.groupNoticeDao.deleteGroup(groupJid);

            Events.ConversationRemovedEvent event = new Events.ConversationRemovedEvent();
            event.otherId = groupJid;

            AppState.getSessionHandle().post(event);
            AppState.getSessionHandle().post(new GroupEvents.JidOnlyEvent(groupJid));
        } else {
            session.getSession().settings.dispatchMessage(packet);
        }
    }

}
