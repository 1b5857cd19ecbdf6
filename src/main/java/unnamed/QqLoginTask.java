/*
 * Logs in with a QQ access token and openId. It posts them with the app id and client id, plus an
 * X-UA header built from device id, package name, model and device type. The server's errorCode
 * then picks the handler message. 0 sends what 11 with session fields parsed by loginManager. 1
 * sends what 10 with the QQ credentials. Anything else, the fail sentinel and exceptions all send
 * what 12. Every path calls handler.obtainMessage, so the handler must be non-null.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalsalix.messenger.ApplicationC;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * QQ登录认证
 */
public class QqLoginTask implements Runnable {
	private Handler handler;
	private String accessToken;
	private String openId;

	public QqLoginTask(Handler handler, String accessToken, String openId) {
		this.handler = handler;
		this.accessToken = accessToken;
		this.openId = openId;
	}

	@Override
	public void run() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("accessToken", accessToken);
			params.put("openId", openId);
			params.put("appId", "YOUR_QQ_APP_ID");
			params.put("clientId", "Android");
			String deviceId = DeviceInfo.readDeviceId(ApplicationC.appContext);
			String deviceType = ViewUtils
					.getDeviceType(ApplicationC.appContext);
			// Device id and package name are joined with no separator, and "-*-" separates the
			// rest: "<id><package>-*-<model>-*-<type>".
			String xUA = String.format("%s%s-*-%s-*-%s", deviceId,
					ApplicationC.appContext.getPackageName(), Build.MODEL,
					deviceType);

			String result;

			String url = "https://sso.example/ng-sso/3rdLogin/loginByQQ";
			result = HttpUtils.postFormWithField(url, "X-UA", xUA, params);

			if (!HttpUtils.failMessage.equals(result)) {
				JSONObject jsonObject = new JSONObject(result);
				int errorCode = jsonObject.getInt("errorCode");
				Message message = handler.obtainMessage();
				switch (errorCode) {
				case 0: {
					message.what = 11;
					Bundle data = new Bundle();
					UserProfile loginResult = ClientSession.rootNode.loginManager
							.parseLoginResponse(result, null, null);
					// Each Bundle key is filled from the UserProfile getter shown on its line, for
					// example xsid from getUsername and secret from getJid; receivers read these
					// keys.
					data.putString("xsid", loginResult.getUsername());
					data.putString("jid", loginResult.getSignature());
					data.putString("dsid", loginResult.getNickname());
					data.putString("secret", loginResult.getJid());
					data.putInt("expires", loginResult.getAccountType());
					message.setData(data);
					handler.sendMessage(message);
				}
					break;
				case 1:
				{
					// Hands the original QQ credentials back under what 10 so the receiver can act
					// on them.
					message.what = 10;
					Bundle data = new Bundle();
					data.putString("accessToken", accessToken);
					data.putString("openId", openId);
					data.putString("appId", "YOUR_QQ_APP_ID");
					message.setData(data);
					handler.sendMessage(message);
				}
					break;
				default: {
					message.what = 12;
					handler.sendMessage(message);
				}
					break;
				}
			} else {
				Message message = handler.obtainMessage();
				message.what = 12;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			// Exceptions, including JSON parse errors, are reported the same way as an unknown
			// error code.
			e.printStackTrace();
			Message message = handler.obtainMessage();
			message.what = 12;
			handler.sendMessage(message);
		}
	}
}
