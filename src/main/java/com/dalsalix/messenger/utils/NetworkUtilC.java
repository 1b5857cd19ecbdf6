package com.dalsalix.messenger.utils;

import android.content.Context;

import unnamed.NetworkReachability;

public class NetworkUtilC {

    /**
     * True when a network is active (WiFi or any other).
     */
    public static boolean isNetworkAvailable(Context context) {
        // A new checker on every call. Any status other than NotReachable counts as available.
        return new NetworkReachability(context).getReachability()
                != NetworkReachability.ReachabilityStatus.NotReachable;
    }
}
