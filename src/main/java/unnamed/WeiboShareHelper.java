/*
 * Wraps the Sina Weibo SDK for OAuth login and web-page sharing behind a singleton created on
 * first use. login builds AuthInfo with the app key, redirect URL and scopes, stores the callback
 * and starts SSO authorization. The host activity must forward onActivityResult so SsoHandler can
 * finish and invoke AuthListener. AuthListener validates the token and reports through
 * ShareCallback. Sharing needs registerApp first: it creates shareApi, which isWeiboAppInstalled
 * and shareWebPage both use.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dttpay.jiaofutong.R;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.UUID;

public class WeiboShareHelper {
	private static WeiboShareHelper instance;
	
	/**
	 * Null until registerApp runs.
	 */
	private IWeiboShareAPI shareApi = null;
	
	public static WeiboShareHelper getInstance(){
		if(instance==null){
			instance = new WeiboShareHelper();
		}
		
		return instance;
	}
	
	private AuthListener authListener;
	
	public WeiboShareHelper(){
		authListener = new AuthListener();
	}
	
	public void login(Activity activity,ShareCallback callback) {
		// The last argument is the comma-separated list of OAuth scopes requested.
		authInfo = new AuthInfo(activity, 
				"YOUR_WEIBO_APP_KEY", 
				"http://www.app.example", 
				"email,direct_messages_read,direct_messages_write,"
						+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
						+ "follow_app_official_microblog,invitation_write");
		
		this.callback= callback;
		// Kept so onActivityResult can forward to it; before any login it is null and results are
		// dropped.
		ssoHandler = new SsoHandler(activity, authInfo);
		ssoHandler.authorize(authListener);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
        	ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
	
	public void registerApp(Context context) {
    	// Each call replaces shareApi with a newly created and registered API object.
    	shareApi = WeiboShareSDK.createWeiboAPI(context, 
    			"YOUR_WEIBO_APP_KEY");
    	shareApi.registerApp();
	}
	
	public boolean isWeiboAppInstalled() {
		return shareApi.isWeiboAppInstalled();
	}
	
	public void shareWebPage(Activity context, String title, String description, String actionUrl) {
		WebpageObject mediaObject = new WebpageObject();
		// The thumbnail is always the app's launcher icon, decoded from resources on each share.
		mediaObject.setThumbImage(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_launcher));
		mediaObject.title = title;
		mediaObject.actionUrl = actionUrl;
		mediaObject.description = description;
		// A fresh random id is used for every shared page.
		mediaObject.identify = UUID.randomUUID().toString();
		mediaObject.defaultText = "Webpage 默认文案";
		TextObject textObject = new TextObject();
		// The text part of the post repeats the title.
		textObject.text = title;
		
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		weiboMessage.mediaObject = mediaObject;
		weiboMessage.textObject = textObject;
		
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current millisecond time serves as the transaction id, so two requests in the same
		// millisecond share it.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		shareApi.sendRequest(context, request);
	}
	
	private SsoHandler ssoHandler;
	AuthInfo authInfo;
	private ShareCallback callback;
	/**
	 * Overwritten on each completed authorization and kept on the singleton.
	 */
	private Oauth2AccessToken accessToken;
	 /**
     * 微博认证授权回调类。
     */
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// The token and expiry from the Bundle build an Oauth2AccessToken, and isSessionValid
			// decides between success and failure.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			accessToken = new Oauth2AccessToken(token, expires_in);
			if (accessToken.isSessionValid()) {
				if(callback!=null){
					// Success passes the token and uid; failure and cancel pass a message with
					// null ids.
					callback.onResult(true, null, token, uid);
				}
			} else if(callback!=null){
				callback.onResult(false, "登录失败", null, null);
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			if(callback!=null){
				callback.onResult(false, "登录失败", null, null);
			}
		}

		@Override
		public void onCancel() {
			if(callback!=null){
				callback.onResult(false, "取消登录", null, null);
			}
		}
	}
	
	/**
	 * Used as the login result callback: on success, failMsg is null and accessToken and uid are
	 * set.
	 */
	public interface ShareCallback{
		/**
		 * 第三方登录回调
		 * @param result
		 * @param failMsg
		 * @param accessToken
		 * @param uid
		 */
		public void onResult(boolean result,String failMsg,String accessToken,String uid);
	}
}
