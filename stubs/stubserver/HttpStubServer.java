// Stands in for the HTTP servers of the sign-in path (SSO ng-sso with its captcha, portal service/upgrade and msgWriteToken, iq roster), on 127.0.0.1 only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves every request path on the loopback address through one handler, which first lets the
 * personal and services handlers take the raw exchange, then merges parameters from the query
 * string, the form body and the request headers, with earlier sources winning on a repeated name.
 * The captcha image path answers with a PNG. Any other path is tried on the personal and school
 * answerers, then on the fixed sign-in, token and roster paths, which read and change the shared
 * StubState, and last on the contacts answerer. A path none of them knows gets a 404 JSON error,
 * and a JSONException gets status 500 with an empty object.
 */
public class HttpStubServer {

	private final StubState state;
	private final HttpServer server;

	public HttpStubServer(StubState state, int port) throws IOException {
		this.state = state;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (state.personal.handle(exchange) || state.services.handle(exchange)) {
			return;
		}
		JSONObject answer;
		int status = 200;
		try {
			Map<String, String> params = params(exchange);
			String path = exchange.getRequestURI().getPath();
			if ("/ng-sso/captcha/image".equals(path)) {
				captchaImage(exchange, params.get("key"));
				return;
			}
			answer = state.personal.answer(path, params);
			if (answer == null) answer = state.school.answer(path, params);
			if (answer == null) switch (path) {
				case "/ng-sso/authorize":
					answer = authorize(params);
					break;
				case "/ng-sso/captcha/next":
					answer = ok(new JSONObject().put("captchaKey", state.newCaptcha()));
					break;
				case "/ng-sso/manage/getVolatileXsid":
					answer = volatileXsid(params);
					break;
				case "/ng-sso/xsidLogin/loginByXsid":
					answer = loginByXsid(params);
					break;
				case "/service/upgrade":
					answer = rpcToken(params);
					break;
				case "/service/msgWriteToken":
					answer = msgWriteToken(params);
					break;
				case "/iq/getURoster.php":
					answer = roster(params);
					break;
				default:
					answer = state.contacts.answer(path, params);
					if (answer == null) {
						status = 404;
						answer = error(404, "no such path: " + path);
					}
			}
		} catch (JSONException e) {
			status = 500;
			answer = new JSONObject();
		}
		send(exchange, status, answer);
	}

	static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query string, then a form body, then request headers (X-UA arrives as a header). */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
		}
		parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
		for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
			if (!params.containsKey(h.getKey()) && !h.getValue().isEmpty()) {
				params.put(h.getKey(), h.getValue().get(0));
			}
		}
		return params;
	}

	static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static String header(Map<String, String> params, String name) {
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return null;
	}

	static JSONObject error(Object code, String message) throws JSONException {
		return new JSONObject().put("errorCode", code).put("errorMessage", message);
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("data", data);
	}

	/** What LoginManager.parseLoginResponse reads: jid, dsid, secret and xsid {xsid, expiresIn}. */
	private JSONObject loginAnswer(StubState.Session s) throws JSONException {
		JSONObject xsid = new JSONObject().put("xsid", s.xsid).put("expiresIn", StubState.XSID_LIFETIME);
		JSONObject data = new JSONObject().put("jid", s.account.jid).put("dsid", s.dsid)
				.put("secret", s.secret).put("xsid", xsid);
		return new JSONObject().put("errorCode", "0").put("errorMessage", "").put("data", data);
	}

	/**
	 * After FAILURES_BEFORE_CAPTCHA wrong passwords the account signs in only with a captcha: the
	 * answer 403001 carries the key of a new one, whose image is /ng-sso/captcha/image?key=.
	 */
	private JSONObject authorize(Map<String, String> p) throws JSONException {
		StubState.Account a = state.findAccount(p.get("id"), p.get("loginType"));
		if (a != null && state.needsCaptcha(a) && !state.checkCaptcha(p.get("captchaKey"), p.get("captchaCode"))) {
			return captchaNeeded();
		}
		StubState.Session s = state.signIn(p.get("id"), p.get("loginType"), p.get("sha1"), header(p, "X-UA"));
		if (s == null) {
			return a != null && state.needsCaptcha(a) ? captchaNeeded() : error("4001", "用户名或密码错误");
		}
		s.clientId = p.get("clientId");
		state.endOtherSessions(s);
		return loginAnswer(s);
	}

	private JSONObject captchaNeeded() throws JSONException {
		return error("403001", "请输入验证码").put("data", new JSONObject().put("captchaKey", state.newCaptcha()));
	}

	/** The captcha's digits drawn as seven-segment figures, black on white, as a PNG. */
	private void captchaImage(HttpExchange exchange, String key) throws IOException {
		String code = state.captchaCode(key);
		if (code == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// Segments a..g of each digit 0-9, as bits 0..6.
		int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
		int[][] rects = {{2, 0, 12, 3}, {14, 2, 3, 13}, {14, 17, 3, 13}, {2, 30, 12, 3}, {0, 17, 3, 13}, {0, 2, 3, 13}, {2, 15, 12, 3}};
		BufferedImage image = new BufferedImage(20 * code.length() + 10, 44, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		for (int i = 0; i < code.length(); i++) {
			int bits = segments[code.charAt(i) - '0'];
			for (int seg = 0; seg < 7; seg++) {
				if ((bits & (1 << seg)) != 0) {
					int[] r = rects[seg];
					g.fillRect(8 + 20 * i + r[0], 5 + r[1], r[2], r[3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody()) {
			png.writeTo(out);
		}
	}

	private JSONObject loginByXsid(Map<String, String> p) throws JSONException {
		StubState.Session old = state.sessionByXsid(p.get("xsid"));
		if (old == null) {
			return error("4010", "登录已失效");
		}
		return loginAnswer(state.openSession(old.account, header(p, "X-UA")));
	}

	/** A new xsid for a device session whose request is signed with its secret. */
	private JSONObject volatileXsid(Map<String, String> p) throws JSONException {
		StubState.Session s = state.sessionByDsid(p.get("dsid"));
		String jid = p.get("jid");
		if (s == null || state.account(jid) != s.account || !state.checkSign(s, jid, p.get("ts"), p.get("sign"))) {
			return error("4010", "登录已失效");
		}
		JSONObject data = new JSONObject().put("xsid", state.renewXsid(s))
				.put("expiresIn", StubState.XSID_LIFETIME).put("uts", s.uts);
		return new JSONObject().put("errorCode", "0").put("errorMessage", "").put("data", data);
	}

	private JSONObject rpcToken(Map<String, String> p) throws JSONException {
		StubState.Session s = state.sessionByXsid(p.get("token"));
		if (s == null) {
			return error(401, "invalid token");
		}
		return ok(new JSONObject().put("token", state.issueRpcToken(s.account))
				.put("expiresIn", StubState.TOKEN_LIFETIME));
	}

	private JSONObject msgWriteToken(Map<String, String> p) throws JSONException {
		StubState.Account owner = state.accountByToken(p.get("token"));
		if (owner == null) {
			return error(401, "invalid token");
		}
		StubState.Account other = state.account(p.get("other"));
		if (other == null) {
			return error(404, "no such user");
		}
		return ok(new JSONObject().put("token", state.issueTargetToken(owner, other.jid))
				.put("expiresIn", StubState.TOKEN_LIFETIME));
	}

	/** The user's contacts, as SyncManager.parseUserList reads them. */
	private JSONObject roster(Map<String, String> p) throws JSONException {
		StubState.Session s = state.sessionByXsid(p.get("xsid"));
		if (s == null || state.account(p.get("Jid")) != s.account) {
			return error(401, "invalid xsid");
		}
		JSONArray users = new JSONArray();
		for (String jid : s.account.friends) {
			StubState.Account f = state.account(jid);
			if (f != null) {
				users.put(new JSONObject().put("jid", f.jid).put("username", f.username)
						.put("nickname", f.nickname).put("mobile", f.mobile).put("email", f.email));
			}
		}
		return ok(new JSONObject().put("Version", "1").put("userArray", users));
	}
}
