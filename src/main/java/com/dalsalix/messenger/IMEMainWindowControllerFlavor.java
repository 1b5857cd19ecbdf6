package com.dalsalix.messenger;

import android.support.v4.app.Fragment;

public class IMEMainWindowControllerFlavor extends IMEMainWindowController {

    /**
     * One line per tab: home IMEHomeController, conversations IMEConversationController, apps
     * IMEAppControllerFlavor, me IMEPersonalController, each joined here once it is in the build.
     */
    @Override
    protected Fragment createTabFragment(int tabId) {
        return null;
    }
}
