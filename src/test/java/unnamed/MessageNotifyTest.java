/*
 * Signs in through the stub servers, starts MessageNotifyer as a service, then has the server push
 * a text from LISI to the signed-in user. Once a notification is posted, the test checks its text
 * and unwraps its content intent. That intent must open the conversation screen for the sender and
 * be marked as coming from a notification.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalsalix.messenger.notify.MessageNotifyer;
import com.dalsalix.messenger.ui.conversation.IMEConversationDetailController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/** A message pushed while the app is in the background shows a notice that opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotifyTest {

    @After
    public void stopServers() {
        StubServers.stop();
    }

    @Test
    public void newMessageInBackgroundPostsANoticeOpeningTheChat() throws Exception {
        StubServers servers = ChatTestSupport.signIn("zhangsan", "zhang123");
        // create() followed by startCommand, with flags 0 and start id 1, mirrors how the system
        // starts the service.
        Robolectric.buildService(MessageNotifyer.class).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Pushed over the client's live connection while no chat screen is open.
        servers.deliver(LISI, ZHANGSAN, ChatTestSupport.text("明天开家长会"));
        // The push and the notice are handled off the test thread, so the test waits on the
        // shadow's count.
        ChatTestSupport.await(() -> shadowOf(notifications).size() > 0);

        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("明天开家长会", shadowOf(notice).getContentText().toString());
        // The shadow exposes the Intent wrapped inside the PendingIntent.
        Intent click = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(IMEConversationDetailController.class.getName(), click.getComponent().getClassName());
        // toJid is the sender, so opening the notice lands in the chat with LISI.
        assertEquals(LISI, click.getStringExtra("toJid"));
        assertTrue(click.getBooleanExtra("fromNotify", false));
    }
}
