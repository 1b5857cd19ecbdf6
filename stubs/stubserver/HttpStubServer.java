// Stands in for the HTTP servers of the sign-in path (SSO ng-sso, portal service/upgrade and msgWriteToken, iq roster, app update), on 127.0.0.1 only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
		JSONObject answer;
		int status = 200;
		try {
			Map<String, String> params = params(exchange);
			String path = exchange.getRequestURI().getPath();
			switch (path) {
				case "/ng-sso/authorize":
					answer = authorize(params);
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
				case "/app/appUpdate.php":
					answer = appUpdate(params);
					break;
				default:
					status = 404;
					answer = error(404, "no such path: " + path);
			}
		} catch (JSONException e) {
			status = 500;
			answer = new JSONObject();
		}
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

	private static void parseForm(String form, Map<String, String> into) throws IOException {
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

	private static JSONObject error(Object code, String message) throws JSONException {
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

	private JSONObject authorize(Map<String, String> p) throws JSONException {
		StubState.Session s = state.signIn(p.get("id"), p.get("loginType"), p.get("sha1"), header(p, "X-UA"));
		if (s == null) {
			return error("4001", "用户名或密码错误");
		}
		s.clientId = p.get("clientId");
		state.endOtherSessions(s);
		return loginAnswer(s);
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

	/** No release is published here, so every version gets status "0": no update. */
	private JSONObject appUpdate(Map<String, String> p) throws JSONException {
		if (p.get("tapp") == null || p.get("tappv") == null) {
			return new JSONObject().put("code", "1").put("message", "missing tapp/tappv");
		}
		JSONObject update = new JSONObject().put("status", "0").put("detail", "").put("url", "");
		return new JSONObject().put("code", "0").put("data", new JSONObject().put("appUpdate", update));
	}
}
