/*
 * Covers two behaviours in one signed-in run. First, on the main window's conversation tab the
 * title bar's right button opens a dialog whose scan entry must start QRCodeCaptureActivity2. Then
 * a group with LISI is created, the Settings message switch is clicked once, and the
 * MessageNotifyer service is started. A 1:1 text from LISI must leave no notification, while a
 * group post must raise one whose text includes the message. A session subscriber records handled
 * chats, so the absence of a notification is checked only after the private message has reached
 * the session.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.RadioGroup;

import com.dalsalix.base.view.QRCodeCaptureActivity2;
import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dalsalix.messenger.notify.MessageNotifyer;
import com.dalsalix.messenger.ui.personal.SettingAct;
import com.dttpay.jiaofutong.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppState;
import unnamed.ChatTestSupport;
import unnamed.Events;
import unnamed.GroupTasksTest;
import unnamed.StubSession;
import unnamed.Subscribe;

/** The '+' menu's 扫一扫 opens the scanner; Settings' private-message switch silences 1:1 messages, not group ones. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndMessageNotifySwitchTest {

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void scanOpensTheScannerAndThePrivateSwitchSilencesOnlyPrivateMessages() throws Exception {
        ChatTestSupport.registered();
        IMEMainWindowControllerFlavor main = Robolectric.buildActivity(IMEMainWindowControllerFlavor.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.main_tab)).check(R.id.main_tab_conversation);
        // The right button belongs to the fragment in main_content, which shows the conversation
        // list only after the tab above is checked.
        main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView().findViewById(R.id.titlebar_rightbutton).performClick();
        // The dialog the right button opens is the latest one, and its scan entry is clicked
        // there.
        ShadowDialog.getLatestDialog().findViewById(R.id.scan_qr_code).performClick();
        assertEquals(QRCodeCaptureActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        String groupJid = GroupTasksTest.createGroup("班委", LISI);
        // A single click on the switch in a freshly set up Settings screen; the assertions below
        // expect it to silence private messages and leave group messages notifying.
        Robolectric.setupActivity(SettingAct.class).findViewById(R.id.checkbox_notify_message).performClick();
        // The notifier service is created and started before any message is delivered.
        Robolectric.buildService(MessageNotifyer.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // the chats whose pushed message the session's subscribers, the notifier among them, have had
        final List<String> handled = new ArrayList<>();
        // Registered on the session handle, this subscriber records the chat id of each
        // MessageResult event it receives.
        AppState.getSessionHandle().register(new Object() {
            @Subscribe
            public void newMessage(Events.MessageResult event) {
                handled.add(event.message.chatId);
            }
        });

        session.servers.deliver(LISI, ZHANGSAN, ChatTestSupport.text("在吗"));
        // Waiting on the subscriber instead of on notifications means the zero count below is
        // checked after the private message reached the session's subscribers.
        StubSession.until(() -> handled.contains(LISI));
        assertEquals(0, shadowOf(notifications).size());

        // The group post goes through the stub's group state, from LISI to the group created
        // earlier.
        session.servers.state.groups.post(session.servers.state.groups.group(groupJid), LISI, ChatTestSupport.text("大家好"));
        StubSession.until(() -> shadowOf(notifications).size() > 0);
        // The first notification's content text must include the group message.
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString().contains("大家好"));
    }
}
