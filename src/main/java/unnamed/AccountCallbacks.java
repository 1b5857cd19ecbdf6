/*
 * Declares the callback through which a loaded AccountInfo is handed back to its caller.
 */
package unnamed;

public interface AccountCallbacks {

    interface AccountInfoCallback {
        void onAccountLoaded(AccountInfo accountInfo);
    }
}
