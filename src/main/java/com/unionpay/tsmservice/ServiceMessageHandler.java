/*
 * Maps the two message codes the service connection posts into manager notifications: 0 calls
 * notifyConnected, 1 calls notifyDisConnected, and any other code returns false so the message
 * counts as unhandled.
 */
package com.unionpay.tsmservice;

import android.os.Handler;
import android.os.Message;

final class ServiceMessageHandler implements Handler.Callback {

    final TsmServiceManager service;

    ServiceMessageHandler(TsmServiceManager service) {
        this.service = service;
    }

    @Override
    public final synchronized boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                service.notifyConnected();
                break;
            case 1:
                service.notifyDisConnected();
                break;
            default:
                return false;
        }
        return true;
    }

}
