/*
 * Callback that a dialog or adapter calls to close the selection screen.
 */
package com.dalsalix.messenger.selectPerson;

interface FinishCallback {
	public void onFinish();
}
