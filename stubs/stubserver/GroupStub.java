// Stands in for the IM server's group service on 127.0.0.1: groups with their owner, admins and members, the group queries 2.4/2.5/2.6/2.11, the group tokens 2.7 (read) and 2.8 (send), the group actions the app sends as packets (body types 400-424), the members' messages to a group (pushed to the other members, read back with 4.2/4.3) and the system group account's notices of applications to join and of their being dealt with (416).
package stubserver;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.BodyGROUPAction;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.GetPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.GetPacketRsp;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.Packet;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.SendPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.SendPacketRsp;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.SynPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PTokenResponse.TokenRequest;
import com.dalsalix.messenger.codec.protobuf.v3.PTokenResponse.TokenResponse;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import unnamed.ImServiceConfig;

public class GroupStub {

	/** Domain of the group jids, the one JoinGroupAct adds to a bare group id. */
	public static final String GROUP_DOMAIN = "#muc@chatapp.example";

	public static final int OK = 0;
	public static final int NOT_FOUND = 404;
	public static final int FORBIDDEN = 403;
	public static final int BAD_REQUEST = 400;

	/** The system group account: it tells a group's owner and admins of applications to join (read under Invitations). */
	public static final String SYSTEM_GROUP = "system.group@chatapp.example";

	public static class Group {
		public String jid;
		public String name = "";
		public String description = "";
		public int category = PIMEGroup.GroupType.EGroupType_Normal_VALUE;
		public int isDeleted;
		public String enrolTime = "";
		public String schoolInfo = "";
		public String bigAvatar = "";
		public String smallAvatar = "";
		public String ownerJid;
		public final LinkedHashSet<String> admins = new LinkedHashSet<>();
		/** Member jid to the nickname the member uses in this group. */
		public final LinkedHashMap<String, String> members = new LinkedHashMap<>();
		/** Open applications to join, by request id: the applicant's jid. */
		public final Map<String, String> applications = new HashMap<>();
		/** The members' messages to the group (body types below 400), oldest first. */
		public final List<Packet> packets = new ArrayList<>();
	}

	private final StubState state;
	private final Map<String, Group> groups = new LinkedHashMap<>();
	/** Group tokens to the member jid, group jid and route (2.7 read, 2.8 send) they were given for. */
	private final Map<String, String[]> tokens = new HashMap<>();
	/** The system group account's notices to each user, by the user's jid, oldest first. */
	private final Map<String, List<Packet>> notices = new HashMap<>();
	/** Pushes a packet to the account's online clients; the IM server sets it. */
	public volatile BiConsumer<StubState.Account, Packet> push = (to, packet) -> {
	};
	private int nextGroup = 1;
	private int nextRequest = 1;
	private long nextServerId = 1;

	public GroupStub(StubState state) {
		this.state = state;
	}

	public synchronized Group group(String jid) {
		return groups.get(jid);
	}

	/**
	 * The answer to a group route, or null when the method is none; caller is the account the
	 * connection registered as (null before a register).
	 */
	public synchronized byte[] answer(String method, byte[] data, StubState.Account caller) throws InvalidProtocolBufferException {
		if (method == null) {
			return null;
		}
		switch (method) {
			case "2.4":
			case "2.5":
			case "2.6":
			case "2.11":
				return query(method, PIMEGroup.GroupActionReq.parseFrom(data), caller).toByteArray();
			case "2.7": { // a read token; one for a user is the IM server's
				TokenRequest req = TokenRequest.parseFrom(data);
				return named(req.getOtherBareJid()) == null ? null : token(method, req, caller).toByteArray();
			}
			case "2.8":
				return token(method, TokenRequest.parseFrom(data), caller).toByteArray();
			default:
				if ((ImServiceConfig.groupMessageService + ".1").equals(method)) {
					return send(SendPacketReq.parseFrom(data), caller).toByteArray();
				}
				if ((ImServiceConfig.groupMessageService + ".2").equals(method)) {
					GetPacketReq req = GetPacketReq.parseFrom(data);
					return packets(req.getOtherjid(), req.getReqbase().getXsid(), caller, req.getStartid(), req.getEndid(), null).toByteArray();
				}
				if ((ImServiceConfig.groupMessageService + ".3").equals(method)) {
					SynPacketReq req = SynPacketReq.parseFrom(data);
					return packets(req.getOtherjid(), req.getReqbase().getXsid(), caller, 0, 0, req.getServeridsList()).toByteArray();
				}
				return null;
		}
	}

	private StubState.Account account(String token, StubState.Account caller) {
		StubState.Account a = state.accountByToken(token);
		return a != null ? a : caller;
	}

	PIMEGroup.GroupActionRsp query(String method, PIMEGroup.GroupActionReq req, StubState.Account caller) {
		StubState.Account a = account(req.getXsid(), caller);
		if (a == null) {
			return PIMEGroup.GroupActionRsp.newBuilder().setRet(401).build();
		}
		PIMEGroup.GroupActionRsp.Builder rsp = PIMEGroup.GroupActionRsp.newBuilder().setRet(OK);
		if ("2.4".equals(method)) {
			PIMEGroup.GroupList.Builder list = PIMEGroup.GroupList.newBuilder();
			for (Group g : groups.values()) {
				if (g.isDeleted == 0 && g.members.containsKey(a.jid)) {
					list.addGroup(toProto(g, false));
				}
			}
			return rsp.setGroupList(list).build();
		}
		Group g = groups.get(req.getGroup().getGroupJid());
		if (g == null) {
			return rsp.setRet(NOT_FOUND).build();
		}
		if ("2.6".equals(method)) {
			PIMEGroup.Group.Builder admins = PIMEGroup.Group.newBuilder().setGroupJid(g.jid).setOwnerJid(g.ownerJid);
			admins.addGroupUserList(user(g, g.ownerJid));
			for (String jid : g.admins) {
				admins.addGroupUserList(user(g, jid));
			}
			return rsp.setGroup(admins).build();
		}
		return rsp.setGroup(toProto(g, true)).build();
	}

	/** The group of a jid with or without its domain. */
	private Group named(String jid) {
		return groups.get(StubState.bare(jid) + GROUP_DOMAIN.substring(GROUP_DOMAIN.indexOf('@')));
	}

	/** A member's token for reading (2.7) or sending to (2.8) the group. */
	TokenResponse token(String method, TokenRequest req, StubState.Account caller) {
		StubState.Account a = account(req.getUserToken(), caller);
		Group g = named(req.getOtherBareJid());
		if (a == null) {
			return TokenResponse.newBuilder().setRet(401).build();
		}
		if (g == null || g.isDeleted != 0 || !g.members.containsKey(a.jid)) {
			return TokenResponse.newBuilder().setRet(g == null ? NOT_FOUND : FORBIDDEN).build();
		}
		String token = state.randomHex(20);
		tokens.put(token, new String[]{a.jid, g.jid, method});
		return TokenResponse.newBuilder().setRet(OK).setTokenString(token).setExpiresIn(StubState.TOKEN_LIFETIME).build();
	}

	SendPacketRsp send(SendPacketReq req, StubState.Account caller) throws InvalidProtocolBufferException {
		Packet packet = req.getPacket();
		String sender;
		Group g = null;
		if (packet.getDstid().startsWith("system.group@")) {
			StubState.Account a = account(req.getReqbase().getXsid(), caller);
			sender = a == null ? null : a.jid;
		} else {
			String[] token = tokens.get(req.getReqbase().getXsid());
			g = groups.get(packet.getDstid());
			sender = token != null && g != null && token[1].equals(g.jid) && "2.8".equals(token[2]) ? token[0] : null;
		}
		if (sender == null || !sender.equals(packet.getSrcid())) {
			return SendPacketRsp.newBuilder().setRet(401).build();
		}
		if (g != null && packet.getBodytype() < 400) {
			return post(g, sender, packet);
		}
		BodyGROUPAction body = BodyGROUPAction.parseFrom(packet.getBody());
		BodyGROUPAction.Builder answer = body.toBuilder();
		int ret = g == null ? system(packet.getBodytype(), sender, body, answer) : act(g, packet.getBodytype(), sender, body, answer);
		SendPacketRsp.Builder rsp = SendPacketRsp.newBuilder().setRet(ret);
		if (ret == OK) {
			long serverId = nextServerId++;
			long now = System.currentTimeMillis();
			rsp.setServerid(serverId).setCts(now)
					.setPacket(packet.toBuilder().setServerid(serverId).setCts(now).setBody(answer.build().toByteString()));
		}
		return rsp.build();
	}

	/**
	 * A member's message to the group, as their client sends it: stored with the next serverid of
	 * the group's messages, the group's row of each member's conversations moved to it, and pushed
	 * to the other members online.
	 */
	public synchronized SendPacketRsp post(Group g, String sender, Packet packet) {
		if (g.isDeleted != 0 || !g.members.containsKey(sender)) {
			return SendPacketRsp.newBuilder().setRet(FORBIDDEN).build();
		}
		long now = System.currentTimeMillis();
		Packet stored = packet.toBuilder().setSrcid(sender).setDstid(g.jid).setPackettype(1)
				.setServerid(g.packets.size() + 1).setCts(now).build();
		g.packets.add(stored);
		for (String jid : g.members.keySet()) {
			StubState.Account member = state.account(jid);
			state.touchConversation(member, g.jid, now);
			if (!jid.equals(sender)) {
				push.accept(member, stored);
			}
		}
		return SendPacketRsp.newBuilder().setRet(OK).setServerid(stored.getServerid()).setCts(stored.getCts()).setPacket(stored).build();
	}

	/** Actions sent to the system group address: create (404) and apply to join (400). */
	int system(int bodyType, String sender, BodyGROUPAction body, BodyGROUPAction.Builder answer) {
		if (bodyType == 404) {
			Group g = new Group();
			g.jid = "g" + (nextGroup++) + GROUP_DOMAIN;
			g.ownerJid = sender;
			g.name = body.getGroup().getName();
			g.description = body.getGroup().getDescription();
			if (body.getGroup().getCategory() > 0) {
				g.category = body.getGroup().getCategory();
			}
			addMember(g, sender);
			for (String jid : body.getJidsList()) {
				addMember(g, jid);
			}
			if (g.name.isEmpty()) {
				g.name = String.join(",", g.members.values());
			}
			groups.put(g.jid, g);
			answer.setJid(sender).setGroup(toProto(g, true));
			return OK;
		}
		if (bodyType == 400) {
			Group g = groups.get(body.getGroup().getGroupJid());
			if (g == null || g.isDeleted != 0) {
				return NOT_FOUND;
			}
			if (g.members.containsKey(sender)) {
				return BAD_REQUEST;
			}
			String requestId = "r" + (nextRequest++);
			g.applications.put(requestId, sender);
			answer.setJid(sender).setRequestId(requestId).setGroup(toProto(g, false));
			List<String> managers = new ArrayList<>(g.admins);
			managers.add(0, g.ownerJid);
			for (String jid : managers) {
				notice(state.account(jid), bodyType, answer.build());
			}
			return OK;
		}
		return BAD_REQUEST;
	}

	/** A notice from the system group account to the user: kept for 4.2, the user's row for it moved, pushed if online. */
	private void notice(StubState.Account to, int bodyType, BodyGROUPAction body) {
		List<Packet> list = notices.computeIfAbsent(to.jid, k -> new ArrayList<>());
		long now = System.currentTimeMillis();
		Packet packet = Packet.newBuilder().setSrcid(SYSTEM_GROUP).setDstid(to.jid).setBodytype(bodyType)
				.setBody(body.toByteString()).setServerid(list.size() + 1).setCts(now).build();
		list.add(packet);
		state.touchConversation(to, SYSTEM_GROUP, now);
		push.accept(to, packet);
	}

	/**
	 * 4.2 (startId < serverid <= endId, newest first) or 4.3 (the listed serverids): a group's
	 * messages, read with a member's 2.7 token, or the system group account's notices to the user.
	 */
	GetPacketRsp packets(String otherJid, String token, StubState.Account caller, long startId, long endId, List<Long> serverIds) {
		List<Packet> list = null;
		if (otherJid.startsWith("system.group@")) {
			StubState.Account a = account(token, caller);
			list = a == null ? null : notices.getOrDefault(a.jid, new ArrayList<>());
		} else {
			String[] t = tokens.get(token);
			Group g = named(otherJid);
			if (t != null && g != null && t[1].equals(g.jid) && "2.7".equals(t[2]) && g.members.containsKey(t[0])) {
				list = g.packets;
			}
		}
		if (list == null) {
			return GetPacketRsp.newBuilder().setRet(401).build();
		}
		GetPacketRsp.Builder rsp = GetPacketRsp.newBuilder().setRet(OK);
		if (serverIds != null) {
			for (long id : serverIds) {
				if (id >= 1 && id <= list.size()) {
					rsp.addPackets(list.get((int) id - 1));
				}
			}
			return rsp.build();
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			long id = list.get(i).getServerid();
			if (id > startId && id <= endId) {
				rsp.addPackets(list.get(i));
			}
		}
		return rsp.build();
	}

	/** Actions sent to a group by one of its members. */
	int act(Group g, int bodyType, String sender, BodyGROUPAction body, BodyGROUPAction.Builder answer) {
		if (g.isDeleted != 0 || !g.members.containsKey(sender)) {
			return FORBIDDEN;
		}
		boolean owner = sender.equals(g.ownerJid);
		boolean manager = owner || g.admins.contains(sender);
		switch (bodyType) {
			case 401: // an application approved, 402 refused
			case 402: {
				String applicant = g.applications.get(body.getRequestId());
				if (!manager || applicant == null) {
					return applicant == null ? NOT_FOUND : FORBIDDEN;
				}
				g.applications.remove(body.getRequestId());
				if (bodyType == 401) {
					addMember(g, applicant);
				}
				answer.setJid(applicant);
				// 416: the owner and admins are told the application was dealt with, by its request id
				BodyGROUPAction dealt = BodyGROUPAction.newBuilder().setJid(applicant).setRequestId(body.getRequestId()).setGroup(toProto(g, false)).build();
				List<String> managers = new ArrayList<>(g.admins);
				managers.add(0, g.ownerJid);
				for (String jid : managers) {
					notice(state.account(jid), 416, dealt);
				}
				return OK;
			}
			case 403: // a member leaves; the owner dismisses instead
				if (owner) {
					return FORBIDDEN;
				}
				g.members.remove(sender);
				g.admins.remove(sender);
				answer.setJid(sender).setGroup(PIMEGroup.Group.newBuilder().setGroupJid(g.jid));
				return OK;
			case 417: // the owner dismisses the group
				if (!owner) {
					return FORBIDDEN;
				}
				g.isDeleted = 1;
				answer.setJid(sender);
				return OK;
			case 409: // rename
				if (body.getGroup().getName().trim().isEmpty()) {
					return BAD_REQUEST;
				}
				g.name = body.getGroup().getName();
				return OK;
			case 419: // new avatar
				g.bigAvatar = body.getGroup().getBigAvatar();
				g.smallAvatar = body.getGroup().getSmallAvatar().isEmpty() ? g.bigAvatar : body.getGroup().getSmallAvatar();
				return OK;
			case 418: { // the sender's nickname in this group
				List<PIMEGroup.GroupUser> users = body.getGroup().getGroupUserListList();
				if (users.isEmpty()) {
					return BAD_REQUEST;
				}
				g.members.put(sender, users.get(0).getNickName());
				return OK;
			}
			case 412: // invite members
				for (String jid : body.getJidsList()) {
					if (state.account(jid) == null) {
						return NOT_FOUND;
					}
				}
				for (String jid : body.getJidsList()) {
					addMember(g, jid);
				}
				return OK;
			case 413: // remove members
				if (!manager || body.getJidsList().contains(g.ownerJid)) {
					return FORBIDDEN;
				}
				for (String jid : body.getJidsList()) {
					g.members.remove(jid);
					g.admins.remove(jid);
				}
				return OK;
			case 414: // make a member an admin, 415 take it back
			case 415:
				if (!owner || !g.members.containsKey(body.getJid()) || body.getJid().equals(g.ownerJid)) {
					return owner ? BAD_REQUEST : FORBIDDEN;
				}
				if (bodyType == 414) {
					g.admins.add(body.getJid());
				} else {
					g.admins.remove(body.getJid());
				}
				return OK;
			case 421: // hand the group to another member
				if (!owner || !g.members.containsKey(body.getJid()) || body.getJid().equals(sender)) {
					return owner ? BAD_REQUEST : FORBIDDEN;
				}
				g.admins.remove(body.getJid());
				g.ownerJid = body.getJid();
				return OK;
			case 424: { // becomes a class group
				if (!owner) {
					return FORBIDDEN;
				}
				PIMEGroup.Group update = body.getGroup();
				g.category = PIMEGroup.GroupType.EGroupType_Class_VALUE;
				if (!update.getName().isEmpty()) {
					g.name = update.getName();
				}
				g.schoolInfo = update.getSchoolInfo();
				g.enrolTime = update.getEnrolTime();
				if (!update.getBigAvatar().isEmpty()) {
					g.bigAvatar = update.getBigAvatar();
				}
				return OK;
			}
			default:
				return BAD_REQUEST;
		}
	}

	private void addMember(Group g, String jid) {
		StubState.Account a = state.account(jid);
		if (a != null && !g.members.containsKey(a.jid)) {
			g.members.put(a.jid, a.nickname);
		}
	}

	private PIMEGroup.GroupUser user(Group g, String jid) {
		StubState.Account a = state.account(jid);
		return PIMEGroup.GroupUser.newBuilder().setJid(jid).setNickName(g.members.getOrDefault(jid, ""))
				.setUserName(a == null ? "" : a.username).build();
	}

	PIMEGroup.Group toProto(Group g, boolean withUsers) {
		PIMEGroup.Group.Builder b = PIMEGroup.Group.newBuilder().setGroupJid(g.jid).setName(g.name)
				.setDescription(g.description).setCategory(g.category).setIsDeleted(g.isDeleted)
				.setEnrolTime(g.enrolTime).setSchoolInfo(g.schoolInfo).setBigAvatar(g.bigAvatar)
				.setSmallAvatar(g.smallAvatar).setOwnerJid(g.ownerJid);
		if (withUsers) {
			List<String> admins = new ArrayList<>(g.admins);
			admins.add(0, g.ownerJid);
			for (String jid : admins) {
				b.addGroupAdminList(user(g, jid));
			}
			for (String jid : g.members.keySet()) {
				b.addGroupUserList(user(g, jid));
			}
		}
		return b.build();
	}
}
