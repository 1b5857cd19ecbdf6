/*
 * Signs a user in against stub servers and opens the main window from the intent the sign-in
 * window started. It then presses the tab bar buttons and checks which page fragment fills the
 * shared content container. The first test checks that switching tabs hides the old page and
 * reuses it later instead of replacing it. The second test recreates the window after a tab switch
 * and counts the visible child views.
 */
package com.dalsalix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.dalsalix.messenger.home.IMEHomeController;
import com.dalsalix.messenger.ui.account.IMESignInWindowControllerTest;
import com.dalsalix.messenger.ui.conversation.IMEConversationController;
import com.dalsalix.messenger.ui.personal.IMEPersonalController;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServersRule;

/** After sign-in, the main window's tab bar shows one tab's page at a time. */
@RunWith(RobolectricTestRunner.class)
public class IMEMainWindowControllerTest {

    /**
     * The rule runs the servers that the sign-in helper talks to for both tests.
     */
    @Rule
    public final StubServersRule servers = new StubServersRule();

    @Test
    public void pressingATabShowsItsPageAndHidesTheOthers() throws Exception {
        // Reusing the sign-in test's helpers means the main window starts with the same extras a
        // real sign-in hands over.
        Intent opened = IMESignInWindowControllerTest.nextStartedActivity(IMESignInWindowControllerTest.signIn("lisi", "lisi1234"));
        IMEMainWindowControllerFlavor main = Robolectric.buildActivity(IMEMainWindowControllerFlavor.class, opened).setup().get();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The home page is the one shown before any tab is pressed.
        assertTrue(home instanceof IMEHomeController);

        // The content container always reports the fragment that was added or shown most recently.
        main.findViewById(R.id.main_tab_conversation).performClick();

        Fragment conversations = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(conversations instanceof IMEConversationController);
        // Both the view visibility and the user-visible hint are checked, because pages can load
        // data based on the hint alone.
        assertTrue(conversations.isVisible() && conversations.getUserVisibleHint());
        // The home fragment is kept but hidden, so both of its flags have to drop.
        assertFalse(home.isVisible() || home.getUserVisibleHint());

        main.findViewById(R.id.main_tab_personal).performClick();
        // A third tab swaps the content again without any further assertions about the earlier
        // pages.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof IMEPersonalController);
        main.findViewById(R.id.main_tab_home).performClick();

        // The same home instance captured at the start is checked here, which shows the tab
        // returns to its existing fragment instead of building a new one.
        assertTrue(home.isVisible() && home.getUserVisibleHint());
        // The conversations page, shown two switches ago, must be hidden once home is back.
        assertFalse(conversations.isVisible());
    }

    @Test
    public void aRecreatedWindowShowsOnePageOverTheRestoredOnes() throws Exception {
        Intent opened = IMESignInWindowControllerTest.nextStartedActivity(IMESignInWindowControllerTest.signIn("lisi", "lisi1234"));
        // The controller is kept, unlike the first test, so that the activity can be recreated
        // through it.
        ActivityController<IMEMainWindowControllerFlavor> controller = Robolectric.buildActivity(IMEMainWindowControllerFlavor.class, opened).setup();
        // Before recreation two pages exist: home from setup, and the conversations page opened
        // here.
        controller.get().findViewById(R.id.main_tab_conversation).performClick();

        // Recreation saves state, destroys the activity and builds a new one, and the fragment
        // manager restores the pages that existed before.
        controller.recreate();

        // The container is looked up on the new activity, because the old activity's views are
        // gone.
        ViewGroup content = (ViewGroup) controller.get().findViewById(R.id.main_content);
        int shown = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            // The loop counts only the children set to VISIBLE; hidden pages keep their view in
            // the container.
            shown += content.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        // Exactly the two restored page views are expected; a third would mean the new window
        // added its default page again on top of them.
        assertEquals(2, content.getChildCount());
        // Only one page may be showing, so the restored pages must not overlap the one the window
        // picks.
        assertEquals(1, shown);
    }
}
