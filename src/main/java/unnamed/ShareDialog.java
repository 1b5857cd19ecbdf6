/*
 * Shows a full-width dialog at the bottom of the screen with share targets (WeChat friends, WeChat
 * Moments, QQ, Weibo, clipboard) and a cancel button. onClick passes the url, title, summary and
 * imageUrl stored by setShareData to the matching helper. Call setShareData before any tap, or the
 * fields stay null. Every click, including cancel, dismisses the dialog if it is showing.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.utils.ToastAlone;

public class ShareDialog extends Dialog implements android.view.View.OnClickListener {
	/**
	 * Holds the Activity from the constructor; onClick casts it back to Activity for QQ and Weibo.
	 */
	private Context context;
	
	String url=null;
	String title=null;
	String summary=null;
	String imageUrl=null;

	public ShareDialog(Activity context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share_third_part);
		
		// Must follow setContentView, because findViewById needs the inflated layout.
		bindClicks();
		
		initWindow();
	}
	
	protected void initWindow() {
		Window window = getWindow();
		LayoutParams lp = window.getAttributes();
		
		// The width is set directly on the window's own attributes object.
		lp.width = LayoutParams.MATCH_PARENT;
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER);
	}
	
	protected void bindClicks() {
		findViewById(R.id.shareWX).setOnClickListener(this);
		findViewById(R.id.shareWXG).setOnClickListener(this);
		findViewById(R.id.shareQQ).setOnClickListener(this);
		findViewById(R.id.shareSina).setOnClickListener(this);
		findViewById(R.id.shareClipBoard).setOnClickListener(this);
		
		findViewById(R.id.webOperateCancel).setOnClickListener(this);
	}
	
	public void setShareData(String url,String title,String summary,String imageUrl){
		this.url=url;
		this.title=title;
		this.summary=summary;
		this.imageUrl=imageUrl;
	}
	
	/** Shares the page to WeChat (scene 0 friends, 1 Moments), or says WeChat is not installed. */
	public static void shareToWeChat(Context context, int scene, String url, String title, String summary, String imageUrl) {
		// Scene 0 and 1 come from the WeChat friends and Moments buttons respectively.
		if(WeChatAuthHelper.getInstance(context).isWeChatReady()){
			WeChatAuthHelper.getInstance(context).shareWebpage(scene, url, title, summary, imageUrl);
		}else{
			ToastAlone.showToast(context, context.getString(R.string.vcard_no_weixin));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.shareWX) {
			shareToWeChat(context, 0, url, title, summary, imageUrl);
		} else if (id == R.id.shareWXG) {
			shareToWeChat(context, 1, url, title, summary, imageUrl);
		} else if (id == R.id.shareQQ) {
			// The title is passed twice, as the share title and as appName.
			QqShareHelper.getInstance().shareToQQ((Activity)context, 
					title, summary,url, imageUrl,title);
		} else if (id == R.id.shareSina) {
			// registerApp must come first, because the helper's shareApi is only created there and
			// isWeiboAppInstalled uses it.
			WeiboShareHelper.getInstance().registerApp(context);
			if(WeiboShareHelper.getInstance().isWeiboAppInstalled()){
				WeiboShareHelper.getInstance().shareWebPage((Activity)context, title, summary, url);
			}else{
				ToastAlone.showToast(context, context.getString(R.string.vcard_no_sina));
			}
			
		} else if (id == R.id.shareClipBoard) {
			ToastAlone.showToast(context,"分享链接已经复制!");
			
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// Concatenating with "" makes the text "null" if setShareData was never called.
			clipboard.setText(""+url);
			
		}
		
		if (isShowing()) {
			dismiss();
		}
	}
}
