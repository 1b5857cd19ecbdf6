/*
 * Base activity for fragment screens. It applies the base theme and stays registered with the
 * session handle from onCreate to onDestroy. It reports the app leaving and returning the same way
 * BaseAct does. Subclasses that opt in can also turn a quick rightward swipe into a back press.
 */
package com.dalsalix.messenger.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dalsalix.base.view.BaseActivityFragmentCompat;

import unnamed.AppState;
import unnamed.EventTracker;
import unnamed.ResourceIds;
import unnamed.ViewUtils;

/**
 * 基类fragAct,使用fragment时继承自此类
 */

@Deprecated
public class BaseFragmentAct extends BaseActivityFragmentCompat {
	private GestureDetector gestureDetector;
	private boolean appWasExited; // 程序是否被退出过

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ResourceIds.StyleRes.BaseActivityTheme);
		AppState.getSessionHandle().register(this);
		// gestureListener is a field initializer, so it already exists when the detector is built
		// here.
		gestureDetector = new GestureDetector(this, gestureListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// App是在后台，前台运行
		if (appWasExited) {
			appWasExited = false;
			EventTracker.track("app_started", "succeed", true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!ViewUtils.isAppInForeground(this)) {
			appWasExited = true;
			// App运行在后台
			EventTracker.track("app_exited", "succeed", true);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Subclasses turn on swipe-back by overriding isTouchGestureEnabled, and can limit it to a
		// region through getTouchBounds. Null bounds means anywhere on screen.
		if (isTouchGestureEnabled()) {
			Rect bounds = getTouchBounds();
			// 如果没有指定手势区域（bounds==null)或事件发生在单点区域就做手势识别
			if (bounds == null || bounds.contains((int) event.getX(), (int) event.getY())) {
				gestureDetector.onTouchEvent(event);
			}
		}
		// The detector only watches events; every event still goes through normal dispatch,
		// whatever the gesture result.
		return super.dispatchTouchEvent(event);
	}

	public boolean isTouchGestureEnabled() {
		return false;
	}

	public Rect getTouchBounds() {
		return null;
	}

	
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 != null && e2 != null) {
				float vodoffset = Math.abs(e2.getY() - e1.getY());
				float xoffset = e2.getX() - e1.getX();
				long eventtime=e2.getEventTime()-e2.getDownTime();
				// Example: a down at (10, 300) and an up at (200, 320) after 300 ms gives a
				// vertical drift of 20 and a rightward move of 190, so back is pressed. A leftward
				// swipe has a negative offset and never qualifies.
				if (vodoffset < 50 && xoffset > 150&&eventtime<500) {
					onBackPressed();
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	};

	@Override
	protected void onDestroy() {
		AppState.getSessionHandle().unregister(this);
		super.onDestroy();
	}
}
