// Stands in for the personal tab's and home tab's services on 127.0.0.1: signed-in devices and kick (SSO manage), password change, user info, the user's QR code, avatar upload and setting, cloud upload tokens and keyed uploads, third-party bind status, and the news feed (stubs/feed.txt) with its articles' pages.
package stubserver;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.ArticlePic;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.BodyArticle;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.BodyMultiArticle;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LocalConfig;

public class PersonalStub {

	public static final File FEED = new File("stubs/feed.txt");

	static class Article {
		long ts;
		String title;
		String desc;
		String icon;
		String url;
		List<String> pics = new ArrayList<>();
	}

	private final StubState state;
	/** Newest first. */
	private final List<Article> articles = new ArrayList<>();
	/** Uploaded files by name. */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Cloud upload tokens not yet used, by the key they were issued for. */
	private final Map<String, String> uploadTokens = new ConcurrentHashMap<>();

	/** Reads the feed file: tab-separated ts, title, desc, icon, url (a path is a page of this stub), pics (comma-separated). */
	public PersonalStub(StubState state) throws IOException {
		this.state = state;
		for (String line : Files.readAllLines(FEED.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			Article a = new Article();
			a.ts = Long.parseLong(f[0]);
			a.title = f[1];
			a.desc = f[2];
			a.icon = f[3];
			a.url = f[4];
			for (String pic : f[5].split(",")) {
				if (!pic.isEmpty()) {
					a.pics.add(pic);
				}
			}
			articles.add(a);
		}
		articles.sort((x, y) -> Long.compare(y.ts, x.ts));
	}

	/**
	 * Answers the routes that are not form and JSON: an upload ("/s", the body is the file), an
	 * uploaded file ("/s/name"), the feed (protobuf) and its articles' pages. False for any other path.
	 */
	public boolean handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		HttpStubServer.parseForm(exchange.getRequestURI().getRawQuery(), query);
		byte[] body;
		String type;
		int status = 200;
		String key = exchange.getRequestHeaders().getFirst("key");
		if (path.equals("/s") && key != null) {
			// A cloud upload: stored under the key a token was issued for (/qnToken), with that token.
			boolean issued = exchange.getRequestHeaders().getFirst("token") != null
					&& exchange.getRequestHeaders().getFirst("token").equals(uploadTokens.remove(key));
			byte[] data = read(exchange.getRequestBody());
			if (issued) {
				files.put(key, data);
			}
			body = (issued ? "{\"key\":\"" + key + "\"}" : "{\"error\":\"bad token\"}").getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
			status = issued ? 200 : 401;
		} else if (path.equals("/s") && !"GET".equals(exchange.getRequestMethod())) {
			body = upload(read(exchange.getRequestBody())).toString().getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
		} else if (path.startsWith("/s/")) {
			body = files.get(path.substring(3));
			type = "image/jpeg";
			if (body == null) {
				body = new byte[0];
				status = 404;
			}
		} else if (path.equals("/feed/pull")) {
			body = feed(query).toByteArray();
			type = "application/x-protobuf";
		} else if (article(path) != null) {
			Article a = article(path);
			body = ("<html><head><meta charset=\"utf-8\"><title>" + a.title + "</title></head><body><h1>" + a.title
					+ "</h1><p>" + a.desc + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		} else {
			return false;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		return true;
	}

	/** The answer to a form and JSON path of these services, or null when the path is none of them. */
	public synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
		switch (path) {
			case "/ng-sso/manage/sessions":
				return sessions(p);
			case "/ng-sso/manage/kick":
				return kick(p);
			case "/api/ClientPublic/changePassword":
				return changePassword(p);
			case "/api/ClientPublic/setUserInfo":
				return setUserInfo(p);
			case "/iq/getQRCodeExpriTime.php":
				return qrCode(p);
			case "/xmp/image.php":
				return setAvatar(p);
			case "/iq/authorize/bindThirdStatus.php":
				return bindStatus(p);
			case "/qnToken":
				return uploadToken(p);
			default:
				return null;
		}
	}

	private static JSONObject error(Object code, String message) throws JSONException {
		return new JSONObject().put("errorCode", code).put("errorMessage", message);
	}

	/** The session a manage request is signed for: its text is the dsid, then the fields, each followed by a comma. */
	private StubState.Session signed(Map<String, String> p, String... fields) {
		StubState.Session s = state.sessionByDsid(p.get("dsid"));
		if (s == null || state.account(p.get("jid")) != s.account || p.get("sign") == null) {
			return null;
		}
		StringBuilder text = new StringBuilder(s.dsid).append(',');
		for (String field : fields) {
			text.append(p.get(field)).append(',');
		}
		return p.get("sign").equalsIgnoreCase(state.hmac(s, text.toString())) ? s : null;
	}

	/** The account's devices: the signed-in ones with errorCode "0", the ended ones with "1". */
	private JSONObject sessions(Map<String, String> p) throws JSONException {
		StubState.Session s = signed(p, "jid", "ts");
		if (s == null) {
			return error("4010", "登录已失效");
		}
		JSONArray data = new JSONArray();
		for (StubState.Session d : state.sessionsOf(s.account)) {
			data.put(new JSONObject().put("dsid", d.dsid).put("xsid", d.xsid).put("jid", d.account.jid)
					.put("clientId", d.clientId == null ? "" : d.clientId).put("ip", "127.0.0.1")
					.put("cts", d.cts).put("uts", d.activeTs).put("activeTs", d.activeTs)
					.put("ua", d.userAgent == null ? "" : d.userAgent).put("errorCode", state.isLive(d) ? "0" : "1"));
		}
		return new JSONObject().put("errorCode", "0").put("errorMessage", "").put("data", data);
	}

	/** Ends another of the account's sessions; the IM server tells that device. */
	private JSONObject kick(Map<String, String> p) throws JSONException {
		StubState.Session s = signed(p, "jid", "kickDsid", "ts");
		if (s == null) {
			return error("4010", "登录已失效");
		}
		StubState.Session kicked = state.sessionByDsid(p.get("kickDsid"));
		if (kicked == null || kicked.account != s.account) {
			return error("4004", "设备不存在");
		}
		List<StubState.Session> ended = new ArrayList<>();
		ended.add(kicked);
		state.endSessions(s, ended);
		return new JSONObject().put("errorCode", "0").put("errorMessage", "");
	}

	/** oldpw is the password itself, newpw_shadow the new one's SHA-1; "error" is empty on success. */
	private JSONObject changePassword(Map<String, String> p) throws JSONException {
		StubState.Session s = state.sessionByXsid(p.get("xsid"));
		if (s == null) {
			return new JSONObject().put("error", "invalid token");
		}
		if (p.get("oldpw") == null || !s.account.passwordSha1.equalsIgnoreCase(sha1(p.get("oldpw")))) {
			return new JSONObject().put("error", "invalid oldpw");
		}
		String shadow = p.get("newpw_shadow");
		if (shadow == null || !shadow.matches("[0-9a-fA-F]{40}")) {
			return new JSONObject().put("error", "新密码格式错误");
		}
		s.account.passwordSha1 = shadow.toLowerCase();
		return new JSONObject().put("error", "");
	}

	/** name is t-name, t-email or t-gender; no "error" on success. */
	private JSONObject setUserInfo(Map<String, String> p) throws JSONException {
		StubState.Session s = state.sessionByXsid(p.get("xsid"));
		if (s == null) {
			return new JSONObject().put("error", "invalid token");
		}
		String value = p.get("value") == null ? "" : p.get("value");
		String name = p.get("name");
		if ("t-name".equals(name)) {
			s.account.nickname = value;
		} else if ("t-email".equals(name)) {
			s.account.email = value;
		} else if ("t-gender".equals(name)) {
			s.account.gender = value;
		} else {
			return new JSONObject().put("error", "unknown field " + name);
		}
		return new JSONObject().put("result", "ok");
	}

	/**
	 * A new QR code for the user: JSON with operator "user", the url and a new key. The sign is the SHA-1 of the fields (name and value, by name) and the
	 * app's secret.
	 */
	private JSONObject qrCode(Map<String, String> p) throws JSONException {
		StubState.Session s = state.sessionByXsid(p.get("xsid"));
		if (s == null || state.account(p.get("userJid")) != s.account) {
			return error(401, "invalid xsid");
		}
		String text = "groupJid" + value(p, "groupJid") + "timeStamp" + value(p, "timeStamp") + "userJid" + value(p, "userJid")
				+ "xsid" + value(p, "xsid") + "YOUR_SIGN_SECRET";
		if (!sha1(text).equalsIgnoreCase(value(p, "sign"))) {
			return error(403, "bad sign");
		}
		String key = state.randomHex(16);
		JSONObject code = new JSONObject().put("operator", "user").put("url", LocalConfig.BASE_URL + "/iq/qrUser.php")
				.put("param", new JSONObject().put("key", key));
		return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("data", code.toString());
	}

	/** The uploaded picture becomes the user's avatar. */
	private JSONObject setAvatar(Map<String, String> p) throws JSONException {
		StubState.Session s = state.sessionByXsid(p.get("xsid"));
		if (s == null || state.account(p.get("Jid")) != s.account) {
			return error(401, "invalid xsid");
		}
		if (!files.containsKey(fileName(p.get("urlPath")))) {
			return error(404, "no such picture");
		}
		s.account.photoUrl = p.get("urlPath");
		s.account.thumbUrl = p.get("thumbnailPath") == null ? p.get("urlPath") : p.get("thumbnailPath");
		return new JSONObject().put("errorCode", 0).put("errorMessage", "");
	}

	/** No third-party account can be bound here (their sign-in always answers cancelled). */
	private JSONObject bindStatus(Map<String, String> p) throws JSONException {
		StubState.Session s = state.sessionByXsid(p.get("xsid"));
		if (s == null || state.account(p.get("jid")) != s.account) {
			return new JSONObject().put("code", 401).put("message", "invalid xsid");
		}
		return new JSONObject().put("code", 0).put("data", new JSONArray());
	}

	/** A key and token for one cloud upload by a signed-in user, with the url the file will have. */
	private JSONObject uploadToken(Map<String, String> p) throws JSONException {
		if (state.accountByToken(p.get("userToken")) == null) {
			return error(401, "invalid userToken");
		}
		String key = state.randomHex(12);
		String token = state.randomHex(16);
		uploadTokens.put(key, token);
		String url = LocalConfig.BASE_URL + "/s/" + key;
		return new JSONObject().put("errorCode", 0).put("data", new JSONObject().put("key", key)
				.put("token", token).put("url", url).put("thumbnailUrl", url));
	}

	/** Keeps the data as the file of that name and answers its url (which serves it back). */
	String keep(String name, byte[] data) {
		files.put(name, data);
		return LocalConfig.BASE_URL + "/s/" + name;
	}

	/** Keeps the body as a new file and answers its url. */
	private JSONObject upload(byte[] body) {
		String url = keep(state.randomHex(12) + ".jpg", body);
		try {
			return new JSONObject().put("url", url).put("thumbnailurl", url);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The article whose url is this path of the stub, or null. */
	private Article article(String path) {
		for (Article a : articles) {
			if (a.url.equals(path)) {
				return a;
			}
		}
		return null;
	}

	/** The articles older than ts (all for "0"), newest first, at most size of them. */
	private BodyMultiArticle feed(Map<String, String> p) {
		long before = p.get("ts") == null || p.get("ts").equals("0") ? Long.MAX_VALUE : Long.parseLong(p.get("ts"));
		int size = p.get("size") == null ? 10 : Integer.parseInt(p.get("size"));
		BodyMultiArticle.Builder feed = BodyMultiArticle.newBuilder();
		if (state.accountByToken(p.get("xsid")) == null) {
			return feed.build();
		}
		for (Article a : articles) {
			if (a.ts < before && feed.getArticleCount() < size) {
				BodyArticle.Builder article = BodyArticle.newBuilder().setTs(a.ts).setTitle(a.title).setDesc(a.desc)
						.setIcon(a.icon).setUrl(a.url.startsWith("/") ? LocalConfig.BASE_URL + a.url : a.url);
				for (String pic : a.pics) {
					article.addPics(ArticlePic.newBuilder().setUrl(pic));
				}
				feed.addArticle(article);
			}
		}
		return feed.build();
	}

	private static String fileName(String url) {
		return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
	}

	private static String value(Map<String, String> p, String name) {
		return p.get(name) == null ? "" : p.get(name);
	}

	static String sha1(String text) {
		try {
			return StubState.hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
