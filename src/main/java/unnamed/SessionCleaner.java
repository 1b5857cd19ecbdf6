package unnamed;

import com.dalsalix.messenger.ui.account.AccountPrefs;

public class SessionCleaner {

    /**
     * Credentials are cleared first, then the node state. The connection is closed and the client
     * reference dropped before the account token and request xsid are blanked. JID is not cleared.
     */
    public static void clearSession() {
        SessionManager.getInstance().clearCredentials();
        ClientSession.rootNode.reset();
        RpcClientManager.getInstance().createDefaultSession().getConnection().close();
        AppController.client = null;
        AccountPrefs.getInstance().clearIndex();
        ClientSession.rootNode.currentUser.token = "";
        ClientSession.rootNode.currentUser.userBuilder.clearXsid();
    }
}
