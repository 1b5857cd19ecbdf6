/*
 * Waits 6000 ms after creation, then on a new thread passes the package name and user serial to
 * the native init. The call is skipped when the serial is "0".
 */
package com.dalsalix.messenger.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserManager;

public class DaemonCService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						initDaemon();
					}
				}).start();
			}
		}, 6000);
	}

	private void initDaemon() {
		try {
			// Any Throwable is caught, including UnsatisfiedLinkError when the library did not
			// load.
			String userId = getUserSerial();

			if (!"0".equals(userId)) {
				DaemonCProcess.init(getPackageName(), userId);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	@SuppressLint("NewApi")
	private String getUserSerial() {
		String userSerial = null;

		if (Build.VERSION.SDK_INT >= 17) {
			long serialNumber = 0;
			if (Build.VERSION.SDK_INT >= 17) {
				try {
					UserManager userManager = (UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
					long serial = userManager.getSerialNumberForUser(
							android.os.Process.myUserHandle());
					return String.valueOf(serial);
				} catch (Exception ignored) {
				}
			}
			userSerial = String.valueOf(serialNumber);
		}
		return userSerial;
	}
}
