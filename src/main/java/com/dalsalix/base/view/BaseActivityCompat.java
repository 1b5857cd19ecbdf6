/*
 * Installs a SkinInflaterFactory on the activity's LayoutInflater before super.onCreate, so views
 * inflated later pass through it, then calls applySkin on it in onDestroy and drops the reference.
 */
package com.dalsalix.base.view;

import android.app.Activity;
import android.os.Bundle;

import unnamed.SkinInflaterFactory;

public abstract class BaseActivityCompat extends Activity {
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
