package com.dalsalix.messenger;

import android.content.Context;

/**
 * Process-wide values: the application context (set by ApplicationC before anything reads it), the
 * user's role, and the chat now on screen.
 */
public class AppGlobals {
    /**
     * Null until ApplicationC.onCreate runs; nothing should read it before then.
     */
    public static Context appContext;
    /** The user's role: "teacher", "parent", "common_teacher"... */
    public static String channel;
    /** Jid of the chat on screen, "" when none. */
    public static String deviceId;
    /** Type of the chat on screen: 2 group, 1 single, 0 none. */
    public static int versionCode;
    public static int unreadOffset;
}
