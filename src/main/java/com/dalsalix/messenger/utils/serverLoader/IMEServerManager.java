/*
 * Process-wide holder for one ServerInterface, created with double-checked locking;
 * getServerInterface returns null until setServerInterface has been called.
 */
package com.dalsalix.messenger.utils.serverLoader;

public class IMEServerManager {

    private static IMEServerManager instance;
    private ServerInterface serverInterface;

    public static IMEServerManager getInstance() {
        if (instance == null) {
            synchronized (IMEServerManager.class) {
                if (instance == null)
                    instance = new IMEServerManager();
            }
        }
        return instance;
    }

    public ServerInterface getServerInterface() {
        return serverInterface;
    }

    public void setServerInterface(ServerInterface serverInterface) {
        this.serverInterface = serverInterface;
    }
}
