// Stands in for the app's own services on 127.0.0.1: usage statistics (/report/info.do, kept in StubState.reports), app releases (/app/appUpdate.php, from stubs/releases.txt, the package served at /s/<key>), and the device and crypto API (api/Public/createDevice, api/Crypto/encrypt, api/Crypto/decrypt).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServicesStub {

	/** The releases: read at each update check, so a test may point this at a file of its own. */
	public static File releases = new File("stubs/releases.txt");

	private final StubState state;
	/** Device ids by the uuid the device sent. */
	private final Map<String, String> devices = new ConcurrentHashMap<>();
	/** Each device's AES key, by device id. */
	private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

	AppServicesStub(StubState state) {
		this.state = state;
	}

	/** Answers the paths of these services; false for any other path. */
	public boolean handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		HttpStubServer.parseForm(exchange.getRequestURI().getRawQuery(), p);
		JSONObject answer;
		int status = 200;
		try {
			switch (exchange.getRequestURI().getPath()) {
				case "/report/info.do":
					answer = report(new String(PersonalStub.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
					status = answer.getInt("code") == 0 ? 200 : 400;
					break;
				case "/app/appUpdate.php":
					answer = appUpdate(p);
					break;
				case "/api/Public/createDevice":
					answer = createDevice(p);
					break;
				case "/api/Crypto/encrypt":
					answer = crypt(p, Cipher.ENCRYPT_MODE);
					break;
				case "/api/Crypto/decrypt":
					answer = crypt(p, Cipher.DECRYPT_MODE);
					break;
				default:
					return false;
			}
		} catch (JSONException e) {
			status = 500;
			answer = new JSONObject();
		}
		HttpStubServer.send(exchange, status, answer);
		return true;
	}

	/** The body is the report's JSON, URL-encoded (ReportSender); a report with its events is kept. */
	private JSONObject report(String body) throws JSONException {
		try {
			JSONObject report = new JSONObject(URLDecoder.decode(body, "UTF-8"));
			int events = report.getJSONArray("events").length();
			state.reports.add(report);
			return new JSONObject().put("code", 0).put("message", "").put("data", new JSONObject().put("events", events));
		} catch (JSONException | IllegalArgumentException | IOException e) {
			return new JSONObject().put("code", 400).put("message", "bad report: " + e.getMessage());
		}
	}

	/**
	 * The newest release of the app (tapp) above the version it runs (tappv): its status ("1"
	 * optional, "2" forced), notes and package url. Status "0" when there is none.
	 */
	private JSONObject appUpdate(Map<String, String> p) throws JSONException {
		if (p.get("tapp") == null || p.get("tappv") == null) {
			return new JSONObject().put("code", "1").put("message", "missing tapp/tappv");
		}
		JSONObject update = new JSONObject().put("status", "0").put("detail", "").put("url", "");
		try {
			String[] newest = null;
			for (String line : Files.readAllLines(releases.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t", -1);
				if (!line.startsWith("#") && f.length > 4 && f[0].equals(p.get("tapp")) && compareVersions(f[1], p.get("tappv")) > 0
						&& (newest == null || compareVersions(f[1], newest[1]) > 0)) {
					newest = f;
				}
			}
			if (newest != null) {
				String url = newest[3].isEmpty() ? "" : state.personal.keep(newest[0] + "-" + newest[1] + ".apk",
						Files.readAllBytes(new File(newest[3]).toPath()));
				update.put("status", newest[2]).put("detail", newest[4]).put("url", url);
			}
		} catch (IOException | NumberFormatException e) {
			return new JSONObject().put("code", "500").put("message", "releases unreadable: " + e.getMessage());
		}
		return new JSONObject().put("code", "0").put("data", new JSONObject().put("appUpdate", update));
	}

	/** Compares dotted numeric versions part by part, a missing part counting as 0. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/** The device id of the device's uuid, the same at each call; a new device gets its own key. */
	private JSONObject createDevice(Map<String, String> p) throws JSONException {
		String uuid = p.get("uuid");
		if (uuid == null || uuid.isEmpty()) {
			return HttpStubServer.error(400, "missing uuid");
		}
		String id = devices.computeIfAbsent(uuid, u -> {
			String device = state.randomHex(16);
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128);
				keys.put(device, generator.generateKey());
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			return device;
		});
		return ok(id);
	}

	/**
	 * AES-CBC with the device's key: encrypt answers the payload's text as hex of a random IV and
	 * the cipher text; decrypt takes that hex and answers the text.
	 */
	private JSONObject crypt(Map<String, String> p, int mode) throws JSONException {
		SecretKey key = p.get("device_id") == null ? null : keys.get(p.get("device_id"));
		String payload = p.get("payload");
		if (key == null) {
			return HttpStubServer.error(404, "no such device");
		}
		if (payload == null) {
			return HttpStubServer.error(400, "missing payload");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			if (mode == Cipher.ENCRYPT_MODE) {
				cipher.init(mode, key);
				byte[] text = cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8));
				return ok(StubState.hex(cipher.getIV()) + StubState.hex(text));
			}
			byte[] data = unhex(payload);
			cipher.init(mode, key, new IvParameterSpec(Arrays.copyOf(data, 16)));
			return ok(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return HttpStubServer.error(400, "bad payload");
		}
	}

	private static byte[] unhex(String hex) {
		if (hex.length() < 64 || hex.length() % 2 != 0) {
			throw new IllegalArgumentException("not a cipher text");
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static JSONObject ok(String data) throws JSONException {
		return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("data", data);
	}
}
