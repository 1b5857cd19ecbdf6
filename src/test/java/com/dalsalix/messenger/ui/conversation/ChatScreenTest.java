/*
 * Drives the one-to-one chat screen against the stub servers that the SignedIn rule holds. The
 * test types into the input panel, clicks send, and decodes the stored protobuf packet. It then
 * delivers a reply through the stub and reads it back from the rendered message list. The packets
 * helper reads the stub's traffic from ZHANGSAN's account to LISI's. Every check first waits with
 * StubSession.until, because sending and delivery show up only after the click or the delivery
 * call has returned.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertEquals;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.content.Intent;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import unnamed.ChatTestSupport;
import unnamed.StubSession;

/** In the one-to-one chat a typed text is sent from the input panel and the answer shows in the message list. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * Signs in as the given user for each test and exposes the stub servers as session.servers,
     * which both the test and packets() read.
     */
    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void typedTextIsSentAndTheAnswerIsListed() throws Exception {
        ChatTestSupport.registered();
        // The toJid extra picks the peer, LISI, whose conversation the controller opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMEConversationDetailController.class).putExtra("toJid", LISI);
        final IMEConversationDetailController chat = Robolectric.buildActivity(IMEConversationDetailController.class, intent).setup().get();
        // The input field may not be present right after setup, so the test waits for it before
        // typing.
        StubSession.until(() -> chat.findViewById(R.id.edit) != null);

        ((EditText) chat.findViewById(R.id.edit)).setText("你好");
        chat.findViewById(R.id.send).performClick();
        // The wait ends once the stub holds at least one packet from ZHANGSAN to LISI, so get(0)
        // below is the earliest stored packet.
        StubSession.until(() -> !packets().isEmpty());
        assertEquals("你好", PIMEMessage.BodyTXT.parseFrom(packets().get(0).getBody()).getText());

        // The stub pushes LISI's reply to ZHANGSAN, and the already open screen has to list it.
        session.servers.deliver(LISI, ZHANGSAN, ChatTestSupport.text("收到"));
        final ListView list = (ListView) chat.findViewById(R.id.message_listview);
        // Subtracting headers and footers from the adapter count gives the number of message rows;
        // 2 means both the sent text and the reply are listed.
        StubSession.until(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        // Position headers + 1 is the second message row, which is the reply, because the sent
        // text is listed first.
        View newest = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertEquals("收到", ((TextView) newest.findViewById(R.id.content)).getText().toString());
    }

    /**
     * The range 0 to Long.MAX_VALUE selects every stored packet between the two accounts.
     */
    private List<PIMEMessage.Packet> packets() {
        return session.servers.state.packetsBetween(session.servers.state.account(ZHANGSAN),
                session.servers.state.account(LISI), 0, Long.MAX_VALUE);
    }
}
