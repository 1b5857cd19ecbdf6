// Stand-in for the UnionPay TSM SDK's service manager, whose connection classes are in the tree: it keeps the connection state; there is no UnionPay service here to bind to.
package com.unionpay.tsmservice;

import android.os.Handler;
import android.os.Looper;

public class TsmServiceManager {
    boolean connected;
    RemoteService remoteService;
    final Handler handler = new Handler(Looper.getMainLooper(), new ServiceMessageHandler(this));

    void notifyConnected() {
    }

    void notifyDisConnected() {
    }
}
