/*
 * Registers the fragment with the session handle on each start and unregisters it before its own
 * destroy, ignoring any exception from unregistering.
 */
package com.dalsalix.messenger.ui;

import android.support.v4.app.Fragment;

import unnamed.AppState;

/**
 * 基类frag
 */

@Deprecated
public class BaseFrag extends Fragment {

    @Override
    public void onStart() {
	super.onStart();
	AppState.getSessionHandle().register(this);
    }
    
    @Override
    public void onDestroy() {
   try {
        	   AppState.getSessionHandle().unregister(this);
		} catch (Exception e) {}
	super.onDestroy();
   }
}
