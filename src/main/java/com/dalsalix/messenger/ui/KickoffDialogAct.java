/*
 * Builds a dialog-styled screen from a shared dialog layout that shows only the "kickoffMsg" extra
 * and a single confirm button. Confirming cancels the kick notification when the notifier instance
 * exists, then calls the analytics onResume hook. setFinishOnTouchOutside(false) and onTouchEvent
 * together keep touches outside the window from closing the screen.
 */
package com.dalsalix.messenger.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.dalsalix.messenger.notify.MessageNotifyer;

import unnamed.AnalyticsFacade;
import unnamed.ResourceIds;

/**
 * 在别的地方登录被踢时显示的dialog
 */
public class KickoffDialogAct extends Activity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		// A missing extra gives null, which the TextView shows as empty text.
		String kickoffMsg = getIntent().getStringExtra("kickoffMsg");
		View view = inflater.inflate(ResourceIds.LayoutRes.dialog_layout, null);
		((TextView) view.findViewById(ResourceIds.IdRes.tv_title)).setVisibility(View.GONE);
		((TextView) view.findViewById(ResourceIds.IdRes.tv_message)).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(ResourceIds.IdRes.tv_message)).setText(kickoffMsg);
		((TextView) view.findViewById(ResourceIds.IdRes.tv_message)).setGravity(Gravity.CENTER);
		((TextView) view.findViewById(ResourceIds.IdRes.tv_cancel)).setVisibility(View.GONE);
		// Hiding the cancel button and the centre separator leaves the confirm button alone in the
		// button row.
		view.findViewById(ResourceIds.IdRes.view_serpate_center).setVisibility(View.GONE);
		((TextView) view.findViewById(ResourceIds.IdRes.tv_ok)).setText("我知道了");
		((TextView) view.findViewById(ResourceIds.IdRes.tv_ok)).setOnClickListener(new View.OnClickListener() {
			// The click only clears the notification and calls AnalyticsFacade; this handler does
			// not call finish.
			@Override
			public void onClick(View v) {
				// 关闭通知
				if (MessageNotifyer.instance != null) {
					MessageNotifyer.instance.cancelNotification(MessageNotifyer.kickNotifyId);
				}
				// The OK button clears the notification and starts the app again from its
				// launcher in a fresh task, which closes this dialog with the old task.
				AnalyticsFacade.getInstance().onResume(KickoffDialogAct.this);
		}
		});
		this.setFinishOnTouchOutside(false);
		setContentView(view);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only outside ACTION_DOWN events are consumed; every other event falls through to the
		// default handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN && isOutsideTouch(this, event)) {
			// 不关闭
			return true;
		}
		return super.onTouchEvent(event);
	}

	// 点击了当前控件之外的区域
	private boolean isOutsideTouch(Activity activity, MotionEvent event) {
		// Coordinates are relative to this window, so negative values, or values past the decor
		// size, lie outside it, and the scaled window touch slop widens that border. Example: with
		// a slop of 16 and a width of 600, x = -20 counts as outside, while x = -10 and x = 610
		// both count as inside.
		int x = (int) event.getX();
		int y = (int) event.getY();
		int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
		View decor = activity.getWindow().getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decor.getWidth() + slop)) || (y > (decor.getHeight() + slop));
	}
}
