/*
 * Exercises the conversations tab of the main window. Two messages from different peers are
 * delivered, with a wait between them so that LISI's conversation is the newer one and carries one
 * unread message. The test then checks the first list row's unread badge and preview. A long press
 * and confirmation delete that conversation; the test checks that WANGWU's moves to the top and
 * that the stub's server-side record for it is hidden.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ChatMessageBatch;
import unnamed.ChatTestSupport;
import unnamed.ClientSession;
import unnamed.StubSession;

/** The conversations tab lists conversations, newest first, with unread count and preview; a long press deletes one. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    /**
     * Sender of the older conversation, which becomes first once LISI's is deleted.
     */
    private static final String WANGWU = "100003@chatapp.example";

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void unreadConversationIsListedAndLongPressDeletesIt() throws Exception {
        ChatTestSupport.registered();
        session.servers.deliver(WANGWU, ZHANGSAN, ChatTestSupport.text("早"));
        // the second message comes later, so that its conversation is the newer one
        StubSession.until(() -> ClientSession.rootNode.getSession().settings.getSessions().size() == 1);
        session.servers.deliver(LISI, ZHANGSAN, ChatTestSupport.text("在吗"));
        // Also waits for the newest conversation to report one unread message, the number the
        // row's count badge is compared with.
        StubSession.until(() -> ClientSession.rootNode.getSession().settings.getSessions().size() == 2
                && ClientSession.rootNode.getSession().settings.getSessions().get(0).unreadCount == 1);

        // The main window opens on another tab, so the conversations tab is selected by checking
        // its radio button.
        IMEMainWindowControllerFlavor main = Robolectric.buildActivity(IMEMainWindowControllerFlavor.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.main_tab)).check(R.id.main_tab_conversation);
        StubSession.until(() -> main.findViewById(R.id.chat_list_v) != null);
        final ListView list = (ListView) main.findViewById(R.id.chat_list_v);
        // the two conversations, then the payment centre's, which the home tab starts
        StubSession.until(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 3);

        // ListView creates child rows only during measure and layout. A 480 by 800 size gives it
        // room to lay out the first rows so that getChildAt can return them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The first row after the headers belongs to LISI, the newest conversation.
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("1", ((TextView) row.findViewById(R.id.count)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.count).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.message)).getText().toString().contains("在吗"));

        // The long press opens a dialog, and its tv_ok button confirms the delete.
        row.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // The list is one row shorter after the delete, and the row at the first position after
        // the headers is now WANGWU's.
        StubSession.until(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 2);
        assertEquals(WANGWU, ((ChatMessageBatch) list.getAdapter().getItem(list.getHeaderViewsCount())).conversation.getOtherid());
        // The delete also reaches the server: the stub's conversation with LISI under ZHANGSAN's
        // account ends up with display 0.
        StubSession.until(() -> session.servers.state.conversation(session.servers.state.account(ZHANGSAN), LISI).display == 0);
    }
}
