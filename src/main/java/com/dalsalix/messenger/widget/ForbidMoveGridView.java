/*
 * A GridView that consumes every ACTION_MOVE in dispatchTouchEvent, so drags never reach the grid
 * or its children. Down, up and other events pass through normally, so taps still work.
 */
package com.dalsalix.messenger.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

// 可以禁止自己滑动的gridView，只要和ScrollView嵌套使用即可
public class ForbidMoveGridView extends GridView {

	public ForbidMoveGridView(Context context) {
		super(context);
	}

	public ForbidMoveGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}
}
