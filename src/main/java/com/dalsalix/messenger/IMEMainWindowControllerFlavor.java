package com.dalsalix.messenger;

import android.support.v4.app.Fragment;

import com.dalsalix.messenger.ui.conversation.IMEConversationController;
import com.dttpay.jiaofutong.R;

public class IMEMainWindowControllerFlavor extends IMEMainWindowController {

    /**
     * One line per tab: home IMEHomeController, conversations IMEConversationController, apps
     * IMEAppControllerFlavor, me IMEPersonalController, each joined here once it is in the build.
     */
    @Override
    protected Fragment createTabFragment(int tabId) {
        if (tabId == R.id.main_tab_conversation) {
            return new IMEConversationController();
        }
        return null;
    }
}
