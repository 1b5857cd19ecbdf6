// Stands in for the databases behind the SSO, the portal and the IM server: accounts (read from stubs/accounts.txt), sign-in sessions and tokens, usage statistics reports, in memory.
package stubserver;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.Packet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class StubState {

	/** Lifetime of a user xsid, in seconds. */
	public static final long XSID_LIFETIME = 7200;

	/** Lifetime of the RPC token and of the per-target tokens, in seconds. */
	public static final long TOKEN_LIFETIME = 3600;

	public static class Account {
		public String jid;
		public String username;
		public String mobile;
		public String email;
		public String nickname;
		public String passwordSha1;
		public List<String> friends = new ArrayList<>();
		/** The avatar's urls and the gender ("1" male, "2" female); empty until set. */
		public String photoUrl = "";
		public String thumbUrl = "";
		public String gender = "";

		public String bareJid() {
			return bare(jid);
		}
	}

	/** One signed-in device: the SSO's dsid and secret, and the xsid currently valid for it. */
	public static class Session {
		public Account account;
		public String dsid;
		public String secret;
		public String userAgent;
		/** The client the session signed in from ("Android"); one session per account and client. */
		public String clientId;
		/** The latest xsid given to this session. */
		public volatile String xsid;
		/** Time (ms) of the last message to this user; 0 until messages are stored. */
		public volatile long uts;
		/** Times (ms) of the sign-in and of the latest xsid. */
		public long cts;
		public volatile long activeTs;
	}

	/** One row of a user's conversation list, as the IM server keeps it. */
	public static class Conversation {
		public String otherJid;
		public long cts;
		public long uts;
		public long readMaxId;
		public int display = 1;
		public int muted;
		public int fixedTop;
	}

	static class Token {
		final Account owner;
		final String target;
		final long expiresAt;

		Token(Account owner, String target, long expiresAt) {
			this.owner = owner;
			this.target = target;
			this.expiresAt = expiresAt;
		}
	}

	private final Map<String, Account> accountsByBareJid = new ConcurrentHashMap<>();
	private final Map<String, Session> sessionsByDsid = new ConcurrentHashMap<>();
	private final Map<String, Session> sessionsByXsid = new ConcurrentHashMap<>();
	private final Map<String, Long> xsidExpiry = new ConcurrentHashMap<>();
	private final Map<String, Token> rpcTokens = new ConcurrentHashMap<>();
	private final Map<String, Token> targetTokens = new ConcurrentHashMap<>();
	/** Conversations by owner's bare jid, then by the other side's jid; filled as messages are stored. */
	private final Map<String, Map<String, Conversation>> conversations = new ConcurrentHashMap<>();
	/** The packets of each one-to-one conversation, by the pair of bare jids, oldest first; a packet's serverid is its place in the list. */
	private final Map<String, List<Packet>> packets = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	/** The IM server's groups. */
	public final GroupStub groups = new GroupStub(this);
	/** The iq API's contacts, friend requests and group notices. */
	public final ContactStub contacts;
	/** The school services: balance, students, children, fee orders, apps. */
	public final SchoolStub school;
	/** Wrong passwords in a row, by bare jid; from FAILURES_BEFORE_CAPTCHA on a captcha is asked for. */
	private final Map<String, Integer> failures = new ConcurrentHashMap<>();
	/** Captcha codes by key; a key answers one try. */
	private final Map<String, String> captchas = new ConcurrentHashMap<>();

	/** Wrong passwords in a row after which the SSO asks for a captcha. */
	public static final int FAILURES_BEFORE_CAPTCHA = 3;

	/** Reads the accounts file: tab-separated lines, '#' starts a comment line. */
	public StubState(File accountsFile) throws IOException {
		for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			Account a = new Account();
			a.jid = f[0];
			a.username = f[1];
			a.mobile = f[2];
			a.email = f[3];
			a.nickname = f[4];
			a.passwordSha1 = f[5].toLowerCase();
			if (f.length > 6 && !f[6].isEmpty()) {
				a.friends.addAll(Arrays.asList(f[6].split(",")));
			}
			accountsByBareJid.put(a.bareJid(), a);
		}
		contacts = new ContactStub(this);
		school = new SchoolStub(this);
	}

	static String bare(String jid) {
		int at = jid.indexOf('@');
		return at > 0 ? jid.substring(0, at) : jid;
	}

	public Account account(String jid) {
		return jid == null ? null : accountsByBareJid.get(bare(jid));
	}

	/** The account that the id names under the app's login type (username, mobile, email). */
	public Account findAccount(String id, String loginType) {
		if (id == null) {
			return null;
		}
		for (Account a : accountsByBareJid.values()) {
			String key;
			if ("mobile".equals(loginType)) {
				key = a.mobile;
			} else if ("email".equals(loginType)) {
				key = a.email;
			} else if ("username".equals(loginType)) {
				key = a.username;
			} else {
				continue;
			}
			if (id.equalsIgnoreCase(key)) {
				return a;
			}
		}
		return null;
	}

	/** A new session for a right password, null for a wrong one or an unknown account. */
	public Session signIn(String id, String loginType, String passwordSha1, String userAgent) {
		Account a = findAccount(id, loginType);
		if (a == null || passwordSha1 == null || !a.passwordSha1.equalsIgnoreCase(passwordSha1)) {
			if (a != null) {
				failures.merge(a.bareJid(), 1, Integer::sum);
			}
			return null;
		}
		failures.remove(a.bareJid());
		return openSession(a, userAgent);
	}

	public Session openSession(Account a, String userAgent) {
		Session s = new Session();
		s.account = a;
		s.dsid = randomHex(16);
		byte[] key = new byte[20];
		random.nextBytes(key);
		s.secret = Base64.getEncoder().encodeToString(key);
		s.userAgent = userAgent;
		s.cts = System.currentTimeMillis();
		sessionsByDsid.put(s.dsid, s);
		allSessions.add(s);
		renewXsid(s);
		return s;
	}

	/** Every session the account opened, ended ones too, oldest first. */
	public List<Session> sessionsOf(Account a) {
		List<Session> list = new ArrayList<>();
		for (Session s : allSessions) {
			if (s.account == a) {
				list.add(s);
			}
		}
		return list;
	}

	/** Whether the session is still signed in. */
	public boolean isLive(Session s) {
		return sessionsByDsid.get(s.dsid) == s;
	}

	/** Gives the session a new xsid; an older one stays valid until it expires. */
	public String renewXsid(Session s) {
		s.xsid = randomHex(20);
		s.activeTs = System.currentTimeMillis();
		xsidExpiry.put(s.xsid, System.currentTimeMillis() + XSID_LIFETIME * 1000);
		sessionsByXsid.put(s.xsid, s);
		return s.xsid;
	}

	public boolean needsCaptcha(Account a) {
		return failures.getOrDefault(a.bareJid(), 0) >= FAILURES_BEFORE_CAPTCHA;
	}

	/** A new captcha: four digits under a random key. */
	public String newCaptcha() {
		String key = randomHex(8);
		captchas.put(key, String.format("%04d", random.nextInt(10000)));
		return key;
	}

	/** The code the captcha image of this key shows. */
	public String captchaCode(String key) {
		return key == null ? null : captchas.get(key);
	}

	/** Whether the code answers the key; the key is used up either way. */
	public boolean checkCaptcha(String key, String code) {
		String expected = key == null ? null : captchas.remove(key);
		return expected != null && expected.equals(code);
	}

	/** Told of the sessions a sign-in ended, so that the IM server can push the kick to them. */
	public interface KickListener {
		void kicked(Session by, List<Session> ended);
	}

	public volatile KickListener kickListener;

	/** The personal and home tabs' services. */
	public final PersonalStub personal = new PersonalStub(this);

	/** Usage statistics reports (their JSON) as the app sent them, oldest first. */
	public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

	/** Statistics, app releases, device ids and the crypto API. */
	public final AppServicesStub services = new AppServicesStub(this);

	private final List<Session> allSessions = new CopyOnWriteArrayList<>();

	/**
	 * A sign-in ends the account's older sessions on the same client: their dsid and xsids stop
	 * working, and the kick listener is told.
	 */
	public List<Session> endOtherSessions(Session current) {
		List<Session> ended = new ArrayList<>();
		for (Session s : sessionsByDsid.values()) {
			if (s != current && s.account == current.account
					&& (s.clientId == null ? current.clientId == null : s.clientId.equals(current.clientId))) {
				ended.add(s);
			}
		}
		endSessions(current, ended);
		return ended;
	}

	/** The ended sessions' dsid and xsids stop working, and the kick listener is told. */
	public void endSessions(Session by, List<Session> ended) {
		for (Session s : ended) {
			sessionsByDsid.remove(s.dsid);
		}
		for (Map.Entry<String, Session> e : sessionsByXsid.entrySet()) {
			if (ended.contains(e.getValue())) {
				sessionsByXsid.remove(e.getKey());
				xsidExpiry.remove(e.getKey());
			}
		}
		KickListener listener = kickListener;
		if (!ended.isEmpty() && listener != null) {
			listener.kicked(by, ended);
		}
	}

	public Session sessionByDsid(String dsid) {
		return dsid == null ? null : sessionsByDsid.get(dsid);
	}

	/** The session whose xsid this is, while it is valid. */
	public Session sessionByXsid(String xsid) {
		Long expiresAt = xsid == null ? null : xsidExpiry.get(xsid);
		return expiresAt != null && expiresAt > System.currentTimeMillis() ? sessionsByXsid.get(xsid) : null;
	}

	/**
	 * Checks the sign of getVolatileXsid: HMAC-SHA1 keyed with the base64-decoded secret over
	 * "dsid,jid,ts,", in lower-case hex.
	 */
	public boolean checkSign(Session s, String jid, String ts, String sign) {
		if (sign == null || ts == null || jid == null) {
			return false;
		}
		return sign.equalsIgnoreCase(hmac(s, s.dsid + "," + jid + "," + ts + ","));
	}

	/** HMAC-SHA1 of the text keyed with the session's base64-decoded secret, in lower-case hex. */
	public String hmac(Session s, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(Base64.getDecoder().decode(s.secret), "HmacSHA1"));
			return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return "";
		}
	}

	/** The RPC service token for the holder of a valid user xsid. */
	public String issueRpcToken(Account a) {
		String token = randomHex(20);
		rpcTokens.put(token, new Token(a, null, System.currentTimeMillis() + TOKEN_LIFETIME * 1000));
		return token;
	}

	/** The account behind a valid user xsid or RPC token, else null. */
	public Account accountByToken(String token) {
		if (token == null) {
			return null;
		}
		Session s = sessionByXsid(token);
		if (s != null) {
			return s.account;
		}
		Token t = rpcTokens.get(token);
		return t != null && t.expiresAt > System.currentTimeMillis() ? t.owner : null;
	}

	/** A token letting owner write to or read from target (a bare jid). */
	public String issueTargetToken(Account owner, String target) {
		String token = randomHex(20);
		targetTokens.put(token, new Token(owner, bare(target), System.currentTimeMillis() + TOKEN_LIFETIME * 1000));
		return token;
	}

	/** The owner of a valid token that lets its holder write to or read from target. */
	public Account targetTokenOwner(String token, String target) {
		Token t = token == null ? null : targetTokens.get(token);
		return t != null && t.expiresAt > System.currentTimeMillis() && t.target.equals(bare(target)) ? t.owner : null;
	}

	static String pairKey(Account a, Account b) {
		String x = a.bareJid(), y = b.bareJid();
		return x.compareTo(y) < 0 ? x + "|" + y : y + "|" + x;
	}

	/**
	 * Stores a packet from one user to another: the next serverid of their conversation, the server
	 * time as cts (never below the last one), and both users' conversation rows moved to it.
	 */
	public synchronized Packet storePacket(Account from, Account to, Packet packet) {
		List<Packet> list = packets.computeIfAbsent(pairKey(from, to), k -> new ArrayList<>());
		long cts = System.currentTimeMillis();
		if (!list.isEmpty() && list.get(list.size() - 1).getCts() >= cts) {
			cts = list.get(list.size() - 1).getCts() + 1;
		}
		Packet stored = packet.toBuilder().setSrcid(from.jid).setDstid(to.jid).setPackettype(0)
				.setServerid(list.size() + 1).setCts(cts).build();
		list.add(stored);
		touchConversation(from, to.jid, cts);
		touchConversation(to, from.jid, cts);
		return stored;
	}

	void touchConversation(Account owner, String otherJid, long cts) {
		Conversation c = conversations.computeIfAbsent(owner.bareJid(), k -> new ConcurrentHashMap<>())
				.computeIfAbsent(bare(otherJid), k -> new Conversation());
		if (c.otherJid == null) {
			c.otherJid = otherJid;
			c.cts = cts;
		}
		c.uts = cts;
		c.display = 1;
	}

	/** The packets between owner and other with startId < serverid <= endId, newest first. */
	public synchronized List<Packet> packetsBetween(Account owner, Account other, long startId, long endId) {
		List<Packet> result = new ArrayList<>();
		List<Packet> list = packets.get(pairKey(owner, other));
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				long id = list.get(i).getServerid();
				if (id > startId && id <= endId) {
					result.add(list.get(i));
				}
			}
		}
		return result;
	}

	/** The packets between owner and other whose serverids are listed, in the order asked. */
	public synchronized List<Packet> packetsById(Account owner, Account other, List<Long> serverIds) {
		List<Packet> result = new ArrayList<>();
		List<Packet> list = packets.get(pairKey(owner, other));
		if (list != null) {
			for (long id : serverIds) {
				if (id >= 1 && id <= list.size()) {
					result.add(list.get((int) id - 1));
				}
			}
		}
		return result;
	}

	/** The owner's row for the conversation with other, or null when they never talked. */
	public Conversation conversation(Account owner, String otherJid) {
		Map<String, Conversation> own = conversations.get(owner.bareJid());
		return own == null || otherJid == null ? null : own.get(bare(otherJid));
	}

	/** The owner's conversations updated after uts (ms), oldest first. */
	public List<Conversation> conversationsSince(Account owner, long uts) {
		List<Conversation> list = new ArrayList<>();
		Map<String, Conversation> own = conversations.get(owner.bareJid());
		if (own != null) {
			for (Conversation c : own.values()) {
				if (c.uts > uts) {
					list.add(c);
				}
			}
		}
		list.sort((a, b) -> Long.compare(a.uts, b.uts));
		return list;
	}

	String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
