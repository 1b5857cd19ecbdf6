// Stands in for the iq API's contact and group-notice services on 127.0.0.1: user cards, the organisation tree (stubs/orgs.txt), person and organisation search, friend requests, roster removal and remarks, and group notices.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactStub {

	public static final File ORGS = new File("stubs/orgs.txt");

	/** The error code the app shows the message of when a notice may not be changed. */
	public static final int NOTICE_REFUSED = 30020001;

	static class Org {
		String id;
		String parentId;
		String name;
		List<String> members = new ArrayList<>();
	}

	public static class FriendRequest {
		public String id;
		public String senderJid;
		public String receiverJid;
		public String senderMessage;
		public String receiverMessage = "";
		/** 0 waiting, 1 approved, 2 declined. */
		public int status;
		public long cts;
	}

	public static class Notice {
		public String id;
		public String roomJid;
		/** The notice as the app sends it: JSON with Title, Content, Author and ModifiedDate. */
		public String content;
	}

	private final StubState state;
	private final Map<String, Org> orgs = new LinkedHashMap<>();
	private final List<FriendRequest> requests = new ArrayList<>();
	private final List<Notice> notices = new ArrayList<>();
	/** Remarks by the owner's jid, then the friend's jid. */
	private final Map<String, Map<String, String>> remarks = new HashMap<>();
	private int nextId = 1;

	public ContactStub(StubState state) throws IOException {
		this.state = state;
		for (String line : Files.readAllLines(ORGS.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			Org o = new Org();
			o.id = f[0];
			o.parentId = f[1];
			o.name = f[2];
			if (f.length > 3 && !f[3].isEmpty()) {
				o.members.addAll(Arrays.asList(f[3].split(",")));
			}
			orgs.put(o.id, o);
		}
	}

	public synchronized List<FriendRequest> requests() {
		return new ArrayList<>(requests);
	}

	public synchronized String remark(String ownerJid, String friendJid) {
		Map<String, String> own = remarks.get(ownerJid);
		return own == null ? null : own.get(friendJid);
	}

	/** The answer to a contact or notice path, or null when the path is none of them. */
	public synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
		StubState.Session s = state.sessionByXsid(p.get("xsid"));
		switch (path) {
			case "/iq/getUCard.php":
				return s == null ? denied() : card(p.get("toJid"));
			case "/xmp/getOrgMember.php":
				return s == null ? denied() : orgMembers(p.get("orgID"));
			case "/api/ClientPublic/searchPersonForTable":
				return s == null ? denied() : searchPerson(p.get("q"));
			case "/iq/searchOrgUser.php":
				return s == null ? new JSONObject().put("code", "401") : searchOrgUser(p.get("input"));
			case "/xmp/removeRoster.php":
				return s == null ? denied() : removeRoster(s.account, p.get("rosterJid"));
			case "/xmp/name.php":
				return s == null ? denied() : remark(s.account, p.get("jid"), p.get("name"));
			case "/api/ClientFriendRequest/create":
				return s == null ? denied() : createRequest(s.account, p.get("receiver_jid"), p.get("message"));
			case "/api/ClientFriendRequest/all":
				return s == null ? denied() : allRequests(s.account);
			case "/api/ClientFriendRequest/approve":
			case "/api/ClientFriendRequest/decline":
			case "/api/ClientFriendRequest/delete":
				return s == null ? denied() : request(path.substring(path.lastIndexOf('/') + 1), s.account, p.get("id"), p.get("message"));
			case "/api/ClientFriendRequest/deleteAll":
				return s == null ? denied() : clearRequests(s.account);
			case "/occupantNotice/getNotices.php":
			case "/occupantNotice/addNotice.php":
			case "/occupantNotice/updateNotice.php":
			case "/occupantNotice/delNotice.php":
				return s == null ? denied() : notice(path.substring(path.lastIndexOf('/') + 1), s.account, p);
			default:
				return null;
		}
	}

	private static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("data", data);
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("errorCode", code).put("errorMessage", message);
	}

	private static JSONObject denied() throws JSONException {
		return error(401, "invalid xsid");
	}

	/** What UserInfoFetcher reads. */
	private JSONObject card(String jid) throws JSONException {
		StubState.Account a = state.account(jid);
		if (a == null) {
			return error(404, "no such user");
		}
		Org org = orgOf(a.jid);
		return ok(new JSONObject().put("jid", a.jid).put("fn", a.nickname).put("nickname", a.nickname)
				.put("phone", a.mobile).put("email", a.email).put("photoUrl", a.photoUrl).put("thumbUrl", a.thumbUrl).put("gender", a.gender)
				.put("orgName", org == null ? "" : org.name).put("department", org == null ? "" : org.name)
				.put("status", 1));
	}

	private Org orgOf(String jid) {
		for (Org o : orgs.values()) {
			if (o.members.contains(jid)) {
				return o;
			}
		}
		return null;
	}

	/** One level of the tree, as OrgListLoader reads it; an empty orgID is the top. */
	private JSONObject orgMembers(String orgId) throws JSONException {
		String parent = orgId == null ? "" : orgId;
		JSONArray data = new JSONArray();
		Org org = orgs.get(parent);
		if (org != null) {
			for (String jid : org.members) {
				StubState.Account a = state.account(jid);
				if (a != null) {
					data.put(new JSONObject().put("type", "user").put("jid", a.jid).put("username", a.nickname));
				}
			}
		} else if (!parent.isEmpty()) {
			return error(404, "no such org");
		}
		for (Org o : orgs.values()) {
			if (o.parentId.equals(parent)) {
				data.put(new JSONObject().put("type", "org").put("orgID", o.id).put("orgName", o.name));
			}
		}
		return ok(data);
	}

	/** Exact search: the account part of the jid, the user name, the mobile or the email. */
	private JSONObject searchPerson(String q) throws JSONException {
		JSONArray data = new JSONArray();
		StubState.Account a = q == null ? null : state.account(q);
		if (a == null && q != null) {
			a = state.findAccount(q, "username");
			if (a == null) {
				a = state.findAccount(q, "mobile");
			}
			if (a == null) {
				a = state.findAccount(q, "email");
			}
		}
		if (a != null) {
			data.put(new JSONObject().put("jid", a.jid).put("name", a.nickname).put("small_avatar", ""));
		}
		return ok(data);
	}

	/** Members of the tree whose name holds the input; the answer carries code "0". */
	private JSONObject searchOrgUser(String input) throws JSONException {
		JSONArray data = new JSONArray();
		for (Org o : orgs.values()) {
			for (String jid : o.members) {
				StubState.Account a = state.account(jid);
				if (a != null && input != null && !input.isEmpty() && a.nickname.contains(input)) {
					data.put(new JSONObject().put("jid", a.jid).put("name", a.nickname).put("small_avatar", "").put("big_avatar", ""));
				}
			}
		}
		return new JSONObject().put("code", "0").put("data", data);
	}

	private JSONObject removeRoster(StubState.Account me, String friendJid) throws JSONException {
		StubState.Account friend = state.account(friendJid);
		if (friend == null || !me.friends.contains(friend.jid)) {
			return error(404, "not a friend");
		}
		me.friends.remove(friend.jid);
		friend.friends.remove(me.jid);
		return ok(new JSONObject());
	}

	private JSONObject remark(StubState.Account me, String friendJid, String name) throws JSONException {
		StubState.Account friend = state.account(friendJid);
		if (friend == null || !me.friends.contains(friend.jid)) {
			return error(404, "not a friend");
		}
		remarks.computeIfAbsent(me.jid, k -> new HashMap<>()).put(friend.jid, name == null ? "" : name);
		return ok(new JSONObject());
	}

	private JSONObject createRequest(StubState.Account me, String receiverJid, String message) throws JSONException {
		StubState.Account receiver = state.account(receiverJid);
		if (receiver == null || receiver == me) {
			return error(404, "no such user");
		}
		if (me.friends.contains(receiver.jid)) {
			return error(409, "already friends");
		}
		FriendRequest r = new FriendRequest();
		r.id = String.valueOf(nextId++);
		r.senderJid = me.jid;
		r.receiverJid = receiver.jid;
		r.senderMessage = message == null ? "" : message;
		r.cts = System.currentTimeMillis();
		requests.add(r);
		return ok(new JSONObject().put("id", r.id));
	}

	/** The requests the user sent or received, newest first, as UserSyncService.fetchDealMessages reads them. */
	private JSONObject allRequests(StubState.Account me) throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = requests.size() - 1; i >= 0; i--) {
			FriendRequest r = requests.get(i);
			if (r.senderJid.equals(me.jid) || r.receiverJid.equals(me.jid)) {
				StubState.Account sender = state.account(r.senderJid);
				StubState.Account receiver = state.account(r.receiverJid);
				data.put(new JSONObject().put("id", r.id).put("sender_jid", r.senderJid).put("receiver_jid", r.receiverJid)
						.put("sender_name", sender.nickname).put("receiver_name", receiver.nickname)
						.put("sender_msg", r.senderMessage).put("receiver_msg", r.receiverMessage)
						.put("status", String.valueOf(r.status)).put("cts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(r.cts)).put("type", "friend"));
			}
		}
		return ok(data);
	}

	private FriendRequest find(String id) {
		for (FriendRequest r : requests) {
			if (r.id.equals(id)) {
				return r;
			}
		}
		return null;
	}

	/** approve and decline are the receiver's; delete removes a request from the list of either side. */
	private JSONObject request(String action, StubState.Account me, String id, String message) throws JSONException {
		FriendRequest r = find(id);
		if (r == null) {
			return error(404, "no such request");
		}
		if ("delete".equals(action)) {
			if (!r.senderJid.equals(me.jid) && !r.receiverJid.equals(me.jid)) {
				return error(403, "not yours");
			}
			requests.remove(r);
			return ok(new JSONObject());
		}
		if (!r.receiverJid.equals(me.jid) || r.status != 0) {
			return error(403, "not waiting for you");
		}
		if ("approve".equals(action)) {
			r.status = 1;
			StubState.Account sender = state.account(r.senderJid);
			if (!me.friends.contains(sender.jid)) {
				me.friends.add(sender.jid);
			}
			if (!sender.friends.contains(me.jid)) {
				sender.friends.add(me.jid);
			}
		} else {
			r.status = 2;
			r.receiverMessage = message == null ? "" : message;
		}
		return ok(new JSONObject());
	}

	private JSONObject clearRequests(StubState.Account me) throws JSONException {
		requests.removeIf(r -> r.senderJid.equals(me.jid) || r.receiverJid.equals(me.jid));
		return ok(new JSONObject());
	}

	/** The notice as the app sends it, with the poster's name as its Author where the app left that empty. */
	private static String authored(String content, StubState.Account me) throws JSONException {
		JSONObject notice = new JSONObject(content);
		if (notice.optString("Author").isEmpty()) {
			notice.put("Author", me.nickname);
		}
		return notice.toString();
	}

	/** Members read a group's notices; only its owner and admins add, change or delete them. */
	private JSONObject notice(String action, StubState.Account me, Map<String, String> p) throws JSONException {
		GroupStub.Group g = state.groups.group(p.get("roomJid"));
		if (g == null || g.isDeleted != 0 || !g.members.containsKey(me.jid)) {
			return error(404, "no such group");
		}
		if ("getNotices.php".equals(action)) {
			int start = p.get("start") == null ? 0 : Integer.parseInt(p.get("start"));
			JSONArray items = new JSONArray();
			List<Notice> own = new ArrayList<>();
			for (Notice n : notices) {
				if (n.roomJid.equals(g.jid)) {
					own.add(0, n);
				}
			}
			for (int i = start; i < own.size() && i < start + 20; i++) {
				Notice n = own.get(i);
				items.put(new JSONObject().put("id", n.id).put("roomJid", n.roomJid).put("content", n.content));
			}
			return ok(new JSONObject().put("items", items).put("total", own.size()));
		}
		if (!me.jid.equals(g.ownerJid) && !g.admins.contains(me.jid)) {
			return error(NOTICE_REFUSED, "只有群主和管理员可以编辑群公告");
		}
		if ("addNotice.php".equals(action)) {
			Notice n = new Notice();
			n.id = String.valueOf(nextId++);
			n.roomJid = g.jid;
			n.content = authored(p.get("content"), me);
			notices.add(n);
			return ok(new JSONObject().put("id", n.id));
		}
		for (Notice n : notices) {
			if (n.id.equals(p.get("id")) && n.roomJid.equals(g.jid)) {
				if ("delNotice.php".equals(action)) {
					notices.remove(n);
				} else {
					n.content = authored(p.get("content"), me);
				}
				return ok(new JSONObject());
			}
		}
		return error(404, "no such notice");
	}
}
