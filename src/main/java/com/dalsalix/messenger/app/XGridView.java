/*
 * GridView that measures itself at the full height of its content, so it shows every row instead
 * of scrolling.
 */
package com.dalsalix.messenger.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class XGridView extends GridView {
	public XGridView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public XGridView(Context context) {
		super(context);
	}

	protected void onMeasure(int i, int i2) {
		// AT_MOST with a huge limit lets the grid report the height of all its rows; shifting
		// right by 2 keeps the size within the bits MeasureSpec leaves for size.
		super.onMeasure(i, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
