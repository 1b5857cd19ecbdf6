// Stand-in for the embedded Google Authenticator (OTP) code's obfuscated set-up call, which the sign-in screen makes; the OTP code is not in the tree.
package com.google.android.apps.authenticator.testability;

public class a {
    private static boolean configured;

    public static synchronized void j() {
        configured = true;
    }
}
