/*
 * Builds each screen from a shared frame holding the title bar, wires the bar's back button to
 * finish the activity, and places the subclass layout below the bar.
 */
package com.dalsalix.base.view;

import android.view.View;
import android.widget.FrameLayout;

import unnamed.R;

public abstract class BaseActivity extends BaseActivity2 {
	protected TitleBarLayout titleBar;

	@Override
	protected void bindViews() {
		setContentView(R.layout.base_activity);
		// Must follow setContentView, because it looks up the title bar in the frame just set.
		this.registerEventBus();
		int layoutId = getLayoutId();
		// A layout id of 0 leaves only the title bar frame.
		if(layoutId != 0) {
			View v = View.inflate(this, layoutId, null);
			FrameLayout container = (FrameLayout)findViewById(R.id.base_activity_container);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// The top margin equals the title bar height, so content starts below the bar instead
			// of under it.
			params.topMargin = getResources().getDimensionPixelSize(R.dimen.titlebar_height);
			container.addView(v, params);
		}
	}
	
	private void registerEventBus(){
		titleBar = (TitleBarLayout)findViewById(R.id.title_bar);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
