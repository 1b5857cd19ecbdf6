/*
 * Wraps the Tencent SDK for QQ login and sharing behind a singleton created on first use. login
 * stores the callback and starts the SDK login with scope "all". The activity hosting the login
 * must forward onActivityResult here, so Tencent.onActivityResultData can hand the result to
 * LoginListener. LoginListener turns it into a LoginCallback.onResult call. shareToQQ sends a
 * share Bundle whose outcome ShareListener only logs. Each login or share creates a new Tencent
 * instance.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QqShareHelper {
	private static QqShareHelper instance;
	
	public static QqShareHelper getInstance() {
		if(instance==null){
			instance = new QqShareHelper();
		}
		
		return instance;
	}
	
	private Tencent tencent;
	
	/**
	 * Replaced on every login; only the most recent caller receives the result.
	 */
	private LoginCallback loginCallback;
	private LoginListener loginListener;
	private ShareListener shareListener;
	
	public QqShareHelper() {
		loginListener = new LoginListener();
		shareListener = new ShareListener();
	}
	
	public void login(Context context, LoginCallback loginCallback) {
		// The context is cast to Activity, so passing any other Context throws ClassCastException.
		this.loginCallback = loginCallback;
		
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
		tencent.login((Activity)context, "all", loginListener);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (loginListener != null) {
			// The login result reaches LoginListener only through this forwarding call.
			Tencent.onActivityResultData(requestCode, resultCode, data,
					loginListener);
		}
	}
	
	public void shareToQQ(Activity context, final String title, final String summary,
			final String targetUrl, final String imageUrl, final String appName) {
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", 
				context.getApplicationContext());
		
		Bundle b = new Bundle();  
        // The share parameters go into one Bundle under these keys for the SDK's shareToQQ.
        b.putInt("req_type", 1);
        b.putString("title", title);
        b.putString("summary", summary);
        b.putString("targetUrl", targetUrl);
        b.putString("imageUrl", imageUrl);
        b.putString("appName", appName);

        tencent.shareToQQ(context, b, shareListener);
	}
	
	class LoginListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			try {
				// A response that is not a JSONObject throws here and is reported as a failed
				// login. optString yields "" for missing keys, so success may carry empty strings.
				JSONObject jsonResponse = (JSONObject) response;
				if (loginCallback != null) {
					loginCallback.onResult(true, null,
							jsonResponse.optString("access_token"),
							jsonResponse.optString("openid"));

				}
			} catch (Exception e) {
				e.printStackTrace();
				if (loginCallback != null) {
					loginCallback.onResult(false, "登录失败", null, null);
					
				}
			}
		}

		@Override
		public void onError(UiError e) {
			if (loginCallback != null) {
				loginCallback.onResult(false, "登录失败", null, null);
				
			}
		}

		@Override
		public void onCancel() {
			if (loginCallback != null) {
				loginCallback.onResult(false, "登录取消", null, null);
				
			}
		}
	}
	
	class ShareListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			// Share results are only logged; nothing is reported back to the caller.
			Logger2.logError("qq onComplete" + response.toString());
		}

		@Override
		public void onError(UiError e) {
			Logger2.logError("qq onComplete" + e.toString());
		}

		@Override
		public void onCancel() {
			Logger2.logError("qq onCancel");
		}
	}
	
	/**
	 * On success, errMsg is null and the token and openId are set; on failure or cancel, the
	 * message is set and both ids are null.
	 */
	public interface LoginCallback {
		/**
		 * 第三方登录回调
		 * 
		 * @param succeed
		 * @param errMsg
		 * @param accessToken
		 * @param openId
		 */
		public void onResult(boolean succeed,String errMsg,String accessToken, String openId);
	}
}
