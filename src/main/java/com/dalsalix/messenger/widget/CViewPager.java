/*
 * A ViewPager whose canScroll override only delegates to the base class, so it scrolls and swipes
 * exactly like a plain ViewPager.
 */
package com.dalsalix.messenger.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CViewPager extends ViewPager {

	public CViewPager(Context context) {
		super(context);
	}

	public CViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

		return super.canScroll(v, checkV, dx, x, y);
	}
}
