/*
 * Covers group chat in four scenarios. Each test creates a group with LISI as the other member
 * through GroupTasksTest.createGroup. The tests then use the chat controller while signed in as
 * ZHANGSAN, or call StubSession.switchTo to act as LISI. Messages reach the group either through
 * the send button or by posting straight into the stub's group store. The helpers open the group
 * chat, read the newest listed message text, and return the group's stored packets.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.ui.group.ChooseReplyMemberAct;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import unnamed.AnnouncementPublisher;
import unnamed.ChatTestSupport;
import unnamed.ClientSession;
import unnamed.GroupTasksTest;
import unnamed.StubSession;

/** In a group chat a member picked after typing '@' is mentioned in the sent text, and the notice icon shows the group's notice; a member's message reaches the others, online or later. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void mentionIsSentToTheGroupAndTheNoticeShows() throws Exception {
        ChatTestSupport.registered();
        // The call returns the new group's jid. LISI is the only member added, which is why the
        // mention picker later offers one entry.
        String groupJid = GroupTasksTest.createGroup("班委", LISI);
        StubSession.Replies replies = new StubSession.Replies();
        // The notice is published before the chat opens, so the notice dialog has a title to show.
        new AnnouncementPublisher(replies.handler, groupJid, "家长会", "周五下午三点").run();
        // The test goes on only if the publisher's first reply has what equal to 0.
        assertEquals(0, replies.next().what);

        final IMEConversationMUDetailController chat = openChat(groupJid);

        EditText edit = (EditText) chat.findViewById(R.id.edit);
        edit.setText("@");
        // Typing '@' with the cursor after it makes the chat start ChooseReplyMemberAct for a
        // result.
        edit.setSelection(1);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ChooseReplyMemberAct.class.getName(), pick.intent.getComponent().getClassName());
        final ChooseReplyMemberAct picker = Robolectric.buildActivity(ChooseReplyMemberAct.class, pick.intent).setup().get();
        final ListView members = (ListView) picker.findViewById(R.id.listview_members);
        // The member list is expected to hold exactly one row.
        StubSession.until(() -> members.getAdapter().getCount() == 1);
        members.performItemClick(null, 0, 0);
        // The picker's result is handed back to the chat by hand, because the two activities were
        // built separately.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        edit.append("明天见");
        chat.findViewById(R.id.send).performClick();

        StubSession.until(() -> !packets(groupJid).isEmpty());
        PIMEMessage.BodyTXT sent = PIMEMessage.BodyTXT.parseFrom(packets(groupJid).get(0).getBody());
        // The picked member's name follows the '@', then an ideographic space (U+3000), then the
        // appended text. The member's jid is sent separately in atIDs.
        assertEquals("@李四\u3000明天见", sent.getText());
        assertEquals(java.util.Collections.singletonList(LISI), sent.getAtIDsList());

        // This title bar button opens a dialog showing the group notice published above.
        chat.findViewById(R.id.titlebar_rightbutton2).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("家长会", ((TextView) notice.findViewById(R.id.tv_notice_title)).getText().toString());
    }

    @Test
    public void aMembersMessageShowsInTheOtherMembersOpenChat() throws Exception {
        String groupJid = GroupTasksTest.createGroup("班委", LISI);
        // From here on the client is signed in as LISI, who also goes through registered() before
        // opening the chat.
        StubSession.switchTo("lisi", "lisi1234");
        ChatTestSupport.registered();
        IMEConversationMUDetailController chat = openChat(groupJid);

        // Posting into the stub's group as ZHANGSAN stands for another member sending while LISI's
        // chat is open.
        session.servers.state.groups.post(session.servers.state.groups.group(groupJid), ZHANGSAN, ChatTestSupport.text("大家好"));

        StubSession.until(() -> "大家好".equals(newest(chat)));
    }

    @Test
    public void aMemberWhoWasOfflineGetsTheMessageOnOpeningTheChat() throws Exception {
        String groupJid = GroupTasksTest.createGroup("班委", LISI);
        IMEConversationMUDetailController sender = openChat(groupJid);
        ((EditText) sender.findViewById(R.id.edit)).setText("大家好");
        sender.findViewById(R.id.send).performClick();
        // The packet has to be stored before the switch, so LISI only receives it on opening the
        // chat.
        StubSession.until(() -> !packets(groupJid).isEmpty());

        StubSession.switchTo("lisi", "lisi1234");
        IMEConversationMUDetailController chat = openChat(groupJid);

        StubSession.until(() -> "大家好".equals(newest(chat)));
    }

    @Test
    public void aMemberWhoWasOfflineSeesTheMentionOnOpeningTheChat() throws Exception {
        String groupJid = GroupTasksTest.createGroup("班委", LISI);
        // The first post is plain text. The second reuses a text packet but replaces its body with
        // a BodyTXT carrying the mention and LISI's jid in atIDs.
        session.servers.state.groups.post(session.servers.state.groups.group(groupJid), ZHANGSAN, ChatTestSupport.text("大家好"));
        PIMEMessage.BodyTXT mention = PIMEMessage.BodyTXT.newBuilder().setText("@李四\u3000明天见").addAtIDs(LISI).build();
        session.servers.state.groups.post(session.servers.state.groups.group(groupJid), ZHANGSAN,
                ChatTestSupport.text("").toBuilder().setBody(mention.toByteString()).build());

        StubSession.switchTo("lisi", "lisi1234");
        // her Messages row has them before she opens the chat
        StubSession.until(() -> ClientSession.rootNode.getSession().settings.hasSession(groupJid)
                && ClientSession.rootNode.getSession().settings.getSession(groupJid).messages().size() == 2);
        IMEConversationMUDetailController chat = openChat(groupJid);

        // The mention was posted last, so it has to be the newest listed row.
        StubSession.until(() -> "@李四\u3000明天见".equals(newest(chat)));
    }

    /**
     * Builds the group controller for the jid and waits for its input field, so callers can type
     * or click send at once.
     */
    private static IMEConversationMUDetailController openChat(String groupJid) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), IMEConversationMUDetailController.class).putExtra("toJid", groupJid);
        final IMEConversationMUDetailController chat = Robolectric.buildActivity(IMEConversationMUDetailController.class, open).setup().get();
        StubSession.until(() -> chat.findViewById(R.id.edit) != null);
        return chat;
    }

    /** The text of the newest message the chat lists, null while it lists none. */
    private static String newest(Activity chat) {
        ListView list = (ListView) chat.findViewById(R.id.message_listview);
        // A missing adapter counts as zero messages, and headers and footers are excluded.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        if (count == 0) {
            return null;
        }
        // The last message row is at headers + count - 1; with one header and two messages, that
        // is position 2.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + count - 1, null, list);
        return ((TextView) row.findViewById(R.id.content)).getText().toString();
    }

    private List<PIMEMessage.Packet> packets(String groupJid) {
        // Returns the stub's live packet list for the group, which every member's post goes into.
        return session.servers.state.groups.group(groupJid).packets;
    }
}
