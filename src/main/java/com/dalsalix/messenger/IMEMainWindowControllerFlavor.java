/*
 * Supplies the main window's four tab fragments. onCheckedChanged in the base class makes each one
 * the first time its tab is checked.
 */
package com.dalsalix.messenger;

import android.support.v4.app.Fragment;

import com.dalsalix.messenger.app.IMEAppControllerFlavor;
import com.dalsalix.messenger.home.IMEHomeController;
import com.dalsalix.messenger.ui.conversation.IMEConversationController;
import com.dalsalix.messenger.ui.personal.IMEPersonalController;
import com.dttpay.jiaofutong.R;

public class IMEMainWindowControllerFlavor extends IMEMainWindowController {

    /**
     * One line per tab: home, conversations, apps, me.
     */
    @Override
    protected Fragment createTabFragment(int tabId) {
        switch (tabId) {
            case R.id.main_tab_home: return new IMEHomeController();
            case R.id.main_tab_conversation: return new IMEConversationController();
            case R.id.main_tab_first: return new IMEAppControllerFlavor();
            case R.id.main_tab_personal: return new IMEPersonalController();
            // An id that is not one of the four tabs gets no fragment, so that tab's page stays
            // empty.
            default: return null;
        }
    }
}
