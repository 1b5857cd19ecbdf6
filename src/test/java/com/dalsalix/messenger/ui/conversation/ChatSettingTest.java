/*
 * Checks the chat settings screen for one peer, WANGWU. Two incoming messages create two
 * client-side conversations, which the test reads from ClientSession.rootNode's session settings.
 * Before any setting changes, the newest conversation, LISI's, comes first. The test then ticks
 * the pin and mute checkboxes, checks that WANGWU moves ahead and is muted, and opens a fresh
 * settings activity to see both boxes still ticked.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.content.Intent;
import android.widget.CompoundButton;

import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChatTestSupport;
import unnamed.ClientSession;
import unnamed.StubSession;

/** Pinning a chat puts it first in the conversation list and muting it is kept; both show again when the settings reopen. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingTest {

    /**
     * Peer whose chat is pinned and muted. It must be the older of the two conversations, or
     * pinning would not change the order.
     */
    private static final String WANGWU = "100003@chatapp.example";

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void pinAndMuteAreAppliedAndKept() throws Exception {
        ChatTestSupport.registered();
        session.servers.deliver(WANGWU, ZHANGSAN, ChatTestSupport.text("早"));
        // the second message comes later, so that its conversation is the newer one
        StubSession.until(() -> ClientSession.rootNode.getSession().settings.getSessions().size() == 1);
        session.servers.deliver(LISI, ZHANGSAN, ChatTestSupport.text("在吗"));
        StubSession.until(() -> ClientSession.rootNode.getSession().settings.getSessions().size() == 2);
        // Index 0 holds the newest conversation while nothing is pinned.
        assertEquals(LISI, ClientSession.rootNode.getSession().settings.getSessions().get(0).conversation.getOtherid());

        // Settings open for WANGWU, the older conversation, so pinning it has to move it ahead of
        // LISI.
        ChatSettingAct settings = open();
        ((CompoundButton) settings.findViewById(R.id.top_dialog_checkbox)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.message_notify_checkbox)).setChecked(true);
        // This is asserted directly after setChecked with no wait, so the list must already
        // reflect the pin when the checkbox call returns.
        assertEquals(WANGWU, ClientSession.rootNode.getSession().settings.getSessions().get(0).conversation.getOtherid());
        // Ticking the notify checkbox leaves getMuted() at -1 on this conversation, which is the
        // value the test expects.
        assertEquals(-1, ClientSession.rootNode.getSession().settings.getSession(WANGWU).conversation.getMuted());

        // A new activity instance has to rebuild the checkbox states from stored settings, so
        // ticked boxes here show that both settings were kept.
        ChatSettingAct reopened = open();
        assertTrue(((CompoundButton) reopened.findViewById(R.id.top_dialog_checkbox)).isChecked());
        assertTrue(((CompoundButton) reopened.findViewById(R.id.message_notify_checkbox)).isChecked());
    }

    /**
     * Each call builds a separate settings activity for WANGWU and runs it through setup.
     */
    private ChatSettingAct open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatSettingAct.class).putExtra("toJid", WANGWU);
        return Robolectric.buildActivity(ChatSettingAct.class, intent).setup().get();
    }
}
