/*
 * On creation, goes to the foreground with the id BackendService uses, leaves the foreground with
 * its notification removed, and stops itself.
 */
package com.dalsalix.messenger.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台内部服务
 */
public class BackendInnerService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();

		// 与BackendService使用相同的通知id，进入前台后立即移除通知
		startForeground(5268, new Notification());

		stopForeground(true);
		stopSelf();

		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
