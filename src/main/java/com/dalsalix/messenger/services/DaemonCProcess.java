/*
 * Loads the native daemonc library once and exposes its init entry point.
 */
package com.dalsalix.messenger.services;

public class DaemonCProcess {

	static {
		try {
			System.loadLibrary("daemonc");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	public static native void init(String apkPackage, String userId);
}
