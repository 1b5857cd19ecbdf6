/*
 * Sends a contact card from the plugin panel and follows it to the contact's profile. The chat
 * with WANGWU starts SelectVCardAct for a result. The picker's onText(LISI) chooses LISI, and the
 * result intent is handed back to the chat. The test checks the stored packet's type, jid and
 * name, then clicks the listed card to start ProfileAct for LISI.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.sendpanel.plugins.PersonalCardPluginInteractFragment;
import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.ui.group.addmember.SelectVCardAct;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import unnamed.ChatTestSupport;
import unnamed.StubSession;

/** A contact card picked from the plugin panel is sent, shown in the chat, and opens the contact's profile. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCardTest {

    /**
     * The chat partner, who is different from LISI, the contact whose card is sent.
     */
    private static final String WANGWU = "100003@chatapp.example";

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void pickedCardIsSentAndOpensTheProfile() throws Exception {
        ChatTestSupport.registered();
        final IMEConversationDetailController chat = ChatTestSupport.openChat(WANGWU);
        ChatTestSupport.pressPlugin(chat, PersonalCardPluginInteractFragment.class);
        // The card picker is started for a result, and the chat waits for that result before
        // sending.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(SelectVCardAct.class.getName(), pick.intent.getComponent().getClassName());

        SelectVCardAct picker = Robolectric.buildActivity(SelectVCardAct.class, pick.intent).setup().get();
        // Choosing LISI by text sets the picker's result intent, which the next line passes back.
        picker.onText(LISI);
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        StubSession.until(() -> !packets().isEmpty());
        // Card messages are stored with bodytype 5.
        assertEquals(5, packets().get(0).getBodytype());
        PIMEMessage.BodyVCARD card = PIMEMessage.BodyVCARD.parseFrom(packets().get(0).getBody());
        assertEquals(LISI, card.getJid());
        // Only the jid is picked, so a non-empty name shows that the client filled it in before
        // sending.
        assertFalse(card.getName().isEmpty());

        final ListView list = (ListView) chat.findViewById(R.id.message_listview);
        StubSession.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Clicking the card's content starts ProfileAct with the card's jid in the self_jid extra.
        row.findViewById(R.id.content).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileAct.class.getName(), profile.getComponent().getClassName());
        assertEquals(LISI, profile.getStringExtra("self_jid"));
    }

    private List<PIMEMessage.Packet> packets() {
        // Reads every packet the stub stores from ZHANGSAN's account to WANGWU's.
        return session.servers.state.packetsBetween(session.servers.state.account(ZHANGSAN),
                session.servers.state.account(WANGWU), 0, Long.MAX_VALUE);
    }
}
