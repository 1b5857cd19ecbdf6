/*
 * Update checks delegate to a new AppUpdateChecker on each call, while isBlocked returns false for
 * any context and app id.
 */
package com.dalsalix.messenger.ui;

import android.content.Context;

import unnamed.AppUpdateChecker;

public class UpdatePolicy {
	public boolean canUpdate() {
		return new AppUpdateChecker().canUpdate();
	}
	
	public boolean canSkipUpdate() {
		return new AppUpdateChecker().canSkipUpdate();
	}
	
	public boolean isBlocked(Context con, String appId) {
		return false;
	}
}
