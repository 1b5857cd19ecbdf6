package com.dalsalix.base.view;

import android.os.Bundle;

import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.AppState;

/**
 * Base of the title-bar activities: onCreate binds the layout, then runs initData, initView and
 * initListeners in that order.
 */
public abstract class BaseActivity2 extends BaseActivityFragmentCompat {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bindViews runs before the init hooks, so their findViewById calls see the content view.
		bindViews();
		initData();
		initView();
		initListeners();
	}

	/**
	 * Sets the content view.
	 */
	protected abstract void bindViews();

	/**
	 * The content layout; 0 for none.
	 */
	protected int getLayoutId() {
		return 0;
	}

	protected void initData() {
	}

	protected void initView() {
	}

	protected void initListeners() {
	}

	/**
	 * While true the activity is registered on the session handle, so its handlers get the app's
	 * events (the kick-off among them).
	 */
	protected boolean isKickoffEnabled() {
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isKickoffEnabled()) {
			AppState.getSessionHandle().register(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters whatever isKickoffEnabled returns, so an override that turns it off still
		// gets unregistered here.
		AppState.getSessionHandle().unregister(this);
		super.onDestroy();
	}

	protected void showToast(String text) {
		ToastAlone.showToast(this, text);
	}
}
