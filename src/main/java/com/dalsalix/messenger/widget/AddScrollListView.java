/*
 * Makes a ListView inside a ScrollView show all its rows. onMeasure swaps the height spec for
 * AT_MOST with a huge size; the shift by two keeps that size inside the measure spec's size bits.
 */
package com.dalsalix.messenger.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 重写ListView，让其在ScrollView以下可以全部展开
 */
public class AddScrollListView extends ListView {

	public AddScrollListView(Context context) {
		super(context);
	}

	public AddScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
						MeasureSpec.AT_MOST));
	}
}
