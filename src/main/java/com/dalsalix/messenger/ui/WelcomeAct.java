/*
 * Launch screen that routes the user onward and reacts to an update check. onCreate registers for
 * session events, starts the update check on the shared thread pool, then sends the user to the
 * guide on first run, to the main window if a client is connected, or else restores the session on
 * a new thread that posts a delayed message. The handler turns that message into the sign-in or
 * main window and finishes this screen.
 */
package com.dalsalix.messenger.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.ui.account.IMESignInWindowControllerFlavor;
import com.dalsalix.messenger.utils.PackageUtils;
import com.dalsalix.messenger.utils.PreferencesManager;

import java.util.Calendar;

import unnamed.ApkDownloader;
import unnamed.AppController;
import unnamed.AppState;
import unnamed.AppUpdateInfo;
import unnamed.ClientSession;
import unnamed.EventTracker;
import unnamed.SessionManager;
import unnamed.Subscribe;
import unnamed.UserSyncService;

public class WelcomeAct extends BaseAct {
	Context context;
	public final int signInWhat = 0;
	public final int mainWhat = 1;
	Dialog updateDialog;
	/**
	 * Created during construction, so it handles messages on the main thread even when the restore
	 * thread posts them; context is set in onCreate before any message is sent.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case signInWhat:
				Intent i = new Intent(context, IMESignInWindowControllerFlavor.class);
				context.startActivity(i);
				finish();
				break;

			case mainWhat:
				Intent iLogin = new Intent(context, IMEMainWindowControllerFlavor.class);
				context.startActivity(iLogin);
				finish();
				break;
			}
		}
	};

	public WelcomeAct() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 注册监听
		AppState.getSessionHandle().register(this);
		
		// When the intent only brought an existing task forward, this copy closes at once,
		// skipping the update check and routing; its event registration above has already
		// happened.
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0){
			finish();
		}else{
			// The update check runs off the main thread; its answer comes back through
			// queryVersionSuccessEvent rather than a return value.
			ApplicationC
					.threadPool
					.execute(
							new Runnable() {
								@Override
								public void run() {
									UserSyncService userSyncService = new UserSyncService();
									userSyncService.checkAppUpdate(
															PackageUtils.getVersionName(WelcomeAct.this), 
															getPackageName());
								}
							});

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		boolean hasGuide = PreferencesManager.getInstance().getBoolean("hasGuide", false);
		if (!hasGuide) {
			Intent i = new Intent(this, GuideActivity.class);
			startActivity(i);
			finish();
		} else {

			AccountPrefs.getInstance().setBindDialog(false);
			if (AppController.client!=null&&AppController.client.isConnected()) {
				Intent iLogin = new Intent(context, IMEMainWindowControllerFlavor.class);
				context.startActivity(iLogin);
				finish();
			}else{
			setContentView(R.layout.act_welcome);
			final String jid = SessionManager.getInstance().getCredential(SessionManager.CredentialType.JID);
			final String dsid = SessionManager.getInstance().getCredential(SessionManager.CredentialType.DSID);
			final String secret = SessionManager.getInstance().getCredential(SessionManager.CredentialType.SECRET);
			// All three stored credentials must be non-empty to try a restore; otherwise sign-in
			// opens after 2500 ms, leaving the welcome layout visible meanwhile.
			if (!TextUtils.isEmpty(jid) && !TextUtils.isEmpty(dsid) && !TextUtils.isEmpty(secret)) {
				
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						
					final String xsid = SessionManager.getInstance()
							.getCredential(SessionManager.CredentialType.XSID);
					// Without a stored XSID, or when saveSession returns an empty string, the
					// failure is tracked and sign-in opens after 1000 ms.
					if (!TextUtils.isEmpty(xsid)) {
						long xsidExpire = AccountPrefs.getInstance().getLastLoginXsidExpire();
						String str =ClientSession.rootNode.loginManager.saveSession(jid, xsid, xsidExpire);
						// A non-empty result from saveSession counts as success: login completes,
						// loadOrgList runs with -1, and the main window opens after 1000 ms.
						if (!TextUtils.isEmpty(str)) {
							ClientSession.rootNode.loginManager
									.onLoginSucceeded();
							ClientSession.rootNode.groupManager.loadOrgList("-1");
							handler.sendEmptyMessageDelayed(mainWhat, 1000);
						}else{
							EventTracker.track("login", "failed", true);
							handler.sendEmptyMessageDelayed(signInWhat, 1000);
						}
					}else{
						EventTracker.track("login", "failed", true);
						handler.sendEmptyMessageDelayed(signInWhat, 1000);
					}
					}
				}).start();
			} else {
				handler.sendEmptyMessageDelayed(signInWhat, 2500);
			}
			}
		}
		}
	}
	@Subscribe
	public void queryVersionSuccessEvent(AppUpdateInfo version){		
		// Only an update that is both available and forced reaches the dialog from here.
		if(version.hasUpdate&&version.forceUpdate){
			if(version.forceUpdate){
				showUpdateDialog(version.detail, version.forceUpdate,version.url);
			}else{
				String lastUpdateDate = PreferencesManager.getInstance().getString("lastUpdateDate", "");
				Calendar calendar = Calendar.getInstance();
				// Year, zero-based month and day are joined without separators, so the stored key
				// changes daily and limits this prompt to once per day.
				String currentDate = ""+calendar.get(Calendar.YEAR)+calendar.get(Calendar.MONTH)+calendar.get(Calendar.DAY_OF_MONTH);
				if(!lastUpdateDate.equals(currentDate)){
					PreferencesManager.getInstance().putString("lastUpdateDate", currentDate);
					showUpdateDialog(version.detail, version.forceUpdate,version.url);
				}
			}
		}
	}
	
	/**
	 * Returns silently while finishing. The dialog is built only on the first call; later calls
	 * reshow it with the text, flag and URL captured then.
	 */
	public void showUpdateDialog(final String content, final Boolean ismust,final String url) {
		if (isFinishing()) {
			return;
		}
		if (updateDialog == null) {
			updateDialog = new Dialog(this, R.style.loadingDialog);
			updateDialog.setContentView(R.layout.dialog_version);
			// A forced update cannot be dismissed by back or outside touch, and its cancel button
			// and divider are hidden below.
			updateDialog.setCancelable(!ismust);
			updateDialog.setCanceledOnTouchOutside(ismust?false:true);
			final View divider =  updateDialog.findViewById(R.id.viewSerpateCenter);
			TextView tvCancel=(TextView)updateDialog.findViewById(R.id.tvCancel);
			TextView tvOk=(TextView)updateDialog.findViewById(R.id.tvOk);
			TextView tvContent=(TextView)updateDialog.findViewById(R.id.tvDetail);
			TextView tvTitle=(TextView)updateDialog.findViewById(R.id.tvTitle);
			if(ismust){
				tvCancel.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			}
			tvTitle.setText("更新提示");
			tvContent.setText(content + "");
			tvCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
						if (null != updateDialog) {
							updateDialog.dismiss();
						}
					
				}
			});
			tvOk.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
						if (null != updateDialog) {
								
								 // OK starts the APK download for the given URL, passing the
								 // forced flag, then closes this dialog.
								 new ApkDownloader(WelcomeAct.this, url,ismust)
								.show();
							
							updateDialog.dismiss();
						}
					
				}
			});
		}
		updateDialog.show();
		}
	
}
