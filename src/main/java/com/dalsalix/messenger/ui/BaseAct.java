/*
 * Reports when the whole app goes to the background and comes back, sending "app_exited" and
 * "app_started" events through EventTracker. Each activity is registered with the session handle
 * in onStart and unregistered in onDestroy.
 */
package com.dalsalix.messenger.ui;

import com.dalsalix.base.view.BaseActivityCompat;

import unnamed.AppState;
import unnamed.EventTracker;
import unnamed.ViewUtils;

/**
 * 基类activity,主要用于统计用户使用时间
 */

@Deprecated
public class BaseAct extends BaseActivityCompat {

	@Override
	protected void onStart() {
		super.onStart();
		AppState.getSessionHandle().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
           try {
        	   AppState.getSessionHandle().unregister(this);
		} catch (Exception e) {}
	}

	private boolean appWasExited; // 程序是否被退出过

	@Override
	protected void onResume() {
		super.onResume();
		
		// App是在后台，前台运行
		if (appWasExited) {
			EventTracker.track("app_started", "succeed", true);
			appWasExited = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Activity退出
	@Override
	protected void onStop() {
		super.onStop();
		// The flag is set only when ViewUtils reports the app out of the foreground, so the next
		// onResume of this same activity reports the return.
		if (!ViewUtils.isAppInForeground(this)) {
			appWasExited = true;
			// App运行在后台
			EventTracker.track("app_exited", "succeed", true);
		}
	}
}
