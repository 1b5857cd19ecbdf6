package unnamed;

import com.dalsalix.messenger.ui.account.AccountPrefs;

public class SessionCleaner {

    /**
     * Credentials are cleared first, then the node state. The connections are closed and dropped,
     * so that the next sign-in makes and registers a new one, and the client reference is dropped
     * before the account token and request xsid are blanked. JID is not cleared.
     */
    public static void clearSession() {
        SessionManager.getInstance().clearCredentials();
        ClientSession.rootNode.reset();
        RpcClientManager.getInstance().closeAll();
        AppController.client = null;
        AccountPrefs.getInstance().clearIndex();
        ClientSession.rootNode.currentUser.token = "";
        ClientSession.rootNode.currentUser.userBuilder.clearXsid();
    }
}
