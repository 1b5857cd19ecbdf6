/*
 * Both tests get a signed-in, registered account, open the main window on the Messages tab, and
 * reach the contacts screen through the title-bar button found by walking up from the conversation
 * list. One test clicks the LISI row, builds the profile it starts, and checks the chat intent's
 * toJid after send is pressed. The other saves a remark on a separate thread and waits until the
 * reloaded list shows it with a letter header. row looks up LISI's position again each time, since
 * a reload can move it.
 */
package com.dalsalix.messenger.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.LISI;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.ui.conversation.IMEConversationDetailController;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ChatTestSupport;
import unnamed.StubSession;
import unnamed.UserSession2;
import unnamed.UserSyncService;

/** The contacts screen, opened from the Messages tab, leads through a contact's profile and its "send message" to the chat with that contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactToChatTest {

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void sendMessageOnAContactsProfileOpensTheChat() throws Exception {
        IMEContactControllerAct contacts = openContacts();
        final ListView list = (ListView) contacts.findViewById(R.id.contact_list_v);
        // Contacts load asynchronously, so poll until LISI appears.
        StubSession.until(() -> row(list) >= 0);
        // Clicks a row view made fresh by the adapter, so the ListView does not need to be laid
        // out.
        list.getAdapter().getView(row(list), null, list).performClick();
        Intent profile = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ProfileAct.class.getName(), profile.getComponent().getClassName());

        final ProfileAct card = Robolectric.buildActivity(ProfileAct.class, profile).setup().get();
        // The send button only becomes visible once the profile has loaded.
        StubSession.until(() -> card.findViewById(R.id.profile_send_message).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.profile_send_message).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(IMEConversationDetailController.class.getName(), chat.getComponent().getClassName());
        assertEquals(LISI, chat.getStringExtra("toJid"));
        // The jid from the intent is handed to the shared helper to open the chat screen itself.
        ChatTestSupport.openChat(chat.getStringExtra("toJid"));
    }

    /** Saving a remark (what the editor's 保存 runs) reloads the list from the database: Li Si's row keeps its letter header. */
    @Test
    public void afterARemarkIsSavedTheListShowsItsLetterHeaders() throws Exception {
        IMEContactControllerAct contacts = openContacts();
        final ListView list = (ListView) contacts.findViewById(R.id.contact_list_v);
        StubSession.until(() -> row(list) >= 0);

        // join makes the remark update finish before polling; the list then reloads on its own.
        Thread save = new Thread(() -> new UserSyncService().updateRemark(LISI, "老李"));
        save.start();
        save.join();
        // The row is looked up again after the reload, and its item's nickname must be the new
        // remark.
        StubSession.until(() -> row(list) >= 0
                && "老李".equals(((UserSession2) list.getAdapter().getItem(row(list))).userBuilder.getNickname()));

        TextView header = (TextView) list.getAdapter().getView(row(list), null, list).findViewById(R.id.catalog);
        assertEquals(View.VISIBLE, header.getVisibility());
        // After the reload the row's catalog header must be visible and read L.
        assertEquals("L", header.getText().toString());
    }

    /** The contacts screen, opened by the contacts button over the Messages tab's conversation list. */
    private static IMEContactControllerAct openContacts() throws Exception {
        ChatTestSupport.registered();
        IMEMainWindowControllerFlavor main = Robolectric.buildActivity(IMEMainWindowControllerFlavor.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.main_tab)).check(R.id.main_tab_conversation);
        StubSession.until(() -> main.findViewById(R.id.chat_list_v) != null);
        // the contacts button of the title bar over the conversation list
        View tab = main.findViewById(R.id.chat_list_v);
        // Climbs parents until one holds the title-bar button; if no ancestor does, the walk
        // reaches the root and the cast or lookup throws.
        while (tab.findViewById(R.id.titlebar_rightbutton2) == null) {
            tab = (View) tab.getParent();
        }
        tab.findViewById(R.id.titlebar_rightbutton2).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(IMEContactControllerAct.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(IMEContactControllerAct.class, open).setup().get();
    }

    /** The list row of Li Si, or -1 while the list doesn't hold him. */
    private static int row(ListView list) {
        // The adapter null check in the loop condition gives -1 while the list has no adapter yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The instanceof check skips any item that is not a UserSession2, and a match compares
            // the jid against LISI.
            if (item instanceof UserSession2 && LISI.equals(((UserSession2) item).userBuilder.getJid())) {
                return i;
            }
        }
        return -1;
    }
}
