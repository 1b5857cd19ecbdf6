/*
 * Does the same as BaseActivityCompat for a support FragmentActivity: the SkinInflaterFactory is
 * set on the LayoutInflater ahead of super.onCreate and any inflation, and applySkin runs in
 * onDestroy before the reference is dropped.
 */
package com.dalsalix.base.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import unnamed.SkinInflaterFactory;

public abstract class BaseActivityFragmentCompat extends FragmentActivity {
	private SkinInflaterFactory viewFactory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		viewFactory = new SkinInflaterFactory();
		getLayoutInflater().setFactory(viewFactory);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if( viewFactory != null) {
			viewFactory.applySkin();
			viewFactory = null;
		}
		super.onDestroy();
	}
}
