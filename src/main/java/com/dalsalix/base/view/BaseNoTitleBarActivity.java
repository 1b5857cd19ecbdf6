/*
 * Uses the subclass layout as the whole content, with no title bar frame.
 */
package com.dalsalix.base.view;

public abstract class BaseNoTitleBarActivity extends BaseActivity2 {

	@Override
	protected void bindViews() {
		setContentView(getLayoutId());
	}
}
