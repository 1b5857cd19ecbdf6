/*
 * Records the bound service's state on the shared manager when the binding connects or drops. It
 * sets connected and remoteService first, then posts message 0 or 1 to the manager's handler, so
 * the notification runs only after the fields are updated.
 */
package com.unionpay.tsmservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class TsmServiceConnection implements ServiceConnection {

    final TsmServiceManager service;

    TsmServiceConnection(TsmServiceManager service) {
        this.service = service;
    }

    @Override
    public final synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        service.connected = true;
        service.remoteService = RemoteService.RemoteServiceStub.asInterface(binder);
        service.handler.sendEmptyMessage(0);
    }

    @Override
    public final synchronized void onServiceDisconnected(ComponentName name) {
        service.connected = false;
        service.remoteService = null;
        service.handler.sendEmptyMessage(1);
    }

}
