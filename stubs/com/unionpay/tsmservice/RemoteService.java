// Stand-in for the UnionPay TSM SDK's remote service interface (AIDL): the bound service as the app sees it.
package com.unionpay.tsmservice;

import android.os.IBinder;

public interface RemoteService {
    abstract class RemoteServiceStub {
        public static RemoteService asInterface(IBinder binder) {
            // Any binder gives an empty object here, not a proxy that calls through the binder.
            return binder == null ? null : new RemoteService() {
            };
        }
    }
}
