/*
 * Background service that keeps the messaging connection alive and handles kickoff events. On
 * creation it goes to the foreground, schedules a repeating alarm that sends a heartbeat intent
 * back to this service, and registers on the session bus. Each heartbeat starts a thread that
 * reconnects or pings. A KickoffEvent writes its content to a file, then clears the session and
 * opens KickoffDialogAct.
 */
package com.dalsalix.messenger.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.dalsalix.foundation.notify.IMEKickoffNotifyService;
import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.notify.MessageNotifyer;
import com.dalsalix.messenger.ui.KickoffDialogAct;
import com.dalsalix.messenger.ui.account.IMESignInWindowControllerFlavor;

import unnamed.AppController;
import unnamed.AppState;
import unnamed.ClientSession;
import unnamed.FileUtils2;
import unnamed.SessionCleaner;
import unnamed.Subscribe;

public class BackendService extends Service {

	private Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		// Both branches use notification id 5268; from SDK 18, BackendInnerService is started
		// first, and it uses the same id.
		if (Build.VERSION.SDK_INT < 18) {
			startForeground(5268, new Notification());
		} else if (Build.VERSION.SDK_INT >= 18) {
			this.startService(new Intent(this, BackendInnerService.class));
			startForeground(5268, new Notification());
		}

		// 每5分钟一次心跳
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(appContext, BackendService.class);
		intent.setAction("com.dalsalix.xmpp.heartbeat");
		// Request code 127941 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
		// cancel removes any alarm set by an earlier onCreate.
		PendingIntent pendingintent = PendingIntent.getService(this, 127941, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingintent);
		// First run is 300 * 1000 = 300000 ms from now, then roughly every five minutes; the
		// timing is inexact, and RTC_WAKEUP wakes the device.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (300 * 1000), 300 * 1000, pendingintent);

		AppState.getSessionHandle().register(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppState.getSessionHandle().unregister(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The try covers only dispatch; an exception inside the heartbeat thread is thrown on that
		// thread and is not caught here.
		try {
			if (intent != null && intent.getAction() != null) {
				// A heartbeat runs off the main thread. When connState.value is 5 it reconnects;
				// otherwise it pings. Nothing is done if there is no signed-in account.
				if (intent.getAction().equals("com.dalsalix.xmpp.heartbeat")) {
					// 发送心跳包
					new Thread(new Runnable() {
						public void run() {
							if (ClientSession.rootNode != null && !TextUtils.isEmpty(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
								if (AppController.connState.value == 5) {
									ClientSession.primaryChannel.reconnect();
								} else {
									ClientSession.primaryChannel.getConnection().wakePing();
								}
							}
						}
					}).start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 准备处理踢人的请求
	 */
	@Subscribe
	public void dealKickoffEvent(com.dalsalix.foundation.notify.IMEKickoffNotifyService.KickoffEvent ke) {
		// The file is written on the event's thread; the rest is posted to handler, which was
		// created on the main thread.
		writeKickoffFile(ke.content);
		handler.post(new Runnable() {
			public void run() {
				SessionCleaner.clearSession();
				AppGlobals.unreadOffset = 0;
				if (MessageNotifyer.instance != null) {
					MessageNotifyer.instance.cancelAllNotifications();
				}
				String kickoffMsg = IMEKickoffNotifyService.getKickoffMsg(ke);
				Intent intent = new Intent(BackendService.this, KickoffDialogAct.class);
				// A service has no task, so NEW_TASK is needed to start an activity; CLEAR_TASK
				// removes the screens already in that task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("kickoffMsg", kickoffMsg);
				startActivity(intent);
				// Like the call above, this runs only when MessageNotifyer.instance is not null.
				if (MessageNotifyer.instance != null) {
					MessageNotifyer.instance.showKickedNotification(IMESignInWindowControllerFlavor.class);
				}
			}
		});
	}

	/**
	 * Any failure, including null content, is swallowed so the kickoff flow continues without the
	 * file.
	 */
	private void writeKickoffFile(String content) {
		try {
			FileUtils2.createFileWithBytes(FileUtils2.getExternalDir(appContext, "kick") + "/kickoff.txt", content.getBytes());
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Handles no messages itself; it is used only to post work onto the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};
}
