/*
 * Checks forwarding a received text to another recent chat. A message from WANGWU is delivered
 * first, which gives ZHANGSAN a recent chat to forward to. The test then opens the chat with LISI,
 * takes the forward item from the long-press menu of LISI's message, and picks WANGWU in
 * SelectPersonAct. It passes when the stub stores a packet from ZHANGSAN to WANGWU carrying the
 * same text.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.selectPerson.PersonItem;
import com.dalsalix.messenger.selectPerson.SelectPersonAct;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import unnamed.ChatTestSupport;
import unnamed.StubSession;

/** A received text is forwarded from its long-press menu to another recent chat. */
@RunWith(RobolectricTestRunner.class)
public class ForwardMessageTest {

    /**
     * Forward target, declared here rather than in ChatTestSupport.
     */
    private static final String WANGWU = "100003@chatapp.example";

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void receivedTextIsForwardedToARecentChat() throws Exception {
        ChatTestSupport.registered();
        // This delivery is what makes WANGWU appear among the picker's recent chats.
        session.servers.deliver(WANGWU, ZHANGSAN, ChatTestSupport.text("周末见"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), IMEConversationDetailController.class).putExtra("toJid", LISI);
        final IMEConversationDetailController chat = Robolectric.buildActivity(IMEConversationDetailController.class, open).setup().get();
        // This message arrives while the chat is already open, so it shows up as a live update.
        session.servers.deliver(LISI, ZHANGSAN, ChatTestSupport.text("明天交作业"));
        final ListView list = (ListView) chat.findViewById(R.id.message_listview);
        // Exactly one row is expected, because only LISI's message belongs to this conversation.
        StubSession.until(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);

        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Long-pressing the message content opens a dialog whose list is the operation menu.
        row.findViewById(R.id.content).performLongClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_message_operation);
        // The forward action is read from position 1 of the menu; the position and the id passed
        // are both 1.
        menu.performItemClick(null, 1, 1);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(SelectPersonAct.class.getName(), pick.getComponent().getClassName());

        SelectPersonAct picker = Robolectric.buildActivity(SelectPersonAct.class, pick).setup().get();
        ListView chats = (ListView) picker.findViewById(R.id.list_recent_chats);
        // Every row is checked, and the click goes to the row whose PersonItem jid is WANGWU. If
        // no row matches, nothing is clicked and the wait below times out.
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            if (WANGWU.equals(((PersonItem) chats.getAdapter().getItem(i)).jid)) {
                // The click goes to a view the adapter has just created for that position, on its
                // peerinfolayout.
                chats.getAdapter().getView(i, null, chats).findViewById(R.id.peerinfolayout).performClick();
            }
        }

        // The source check makes sure that get(0) is the forwarded copy sent by ZHANGSAN.
        StubSession.until(() -> !packets(WANGWU).isEmpty() && packets(WANGWU).get(0).getSrcid().equals(ZHANGSAN));
        assertEquals("明天交作业", PIMEMessage.BodyTXT.parseFrom(packets(WANGWU).get(0).getBody()).getText());
    }

    private List<PIMEMessage.Packet> packets(String other) {
        return session.servers.state.packetsBetween(session.servers.state.account(ZHANGSAN),
                session.servers.state.account(other), 0, Long.MAX_VALUE);
    }
}
