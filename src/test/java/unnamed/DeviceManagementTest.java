/*
 * Signs one account in through the login manager against the stub servers, then opens a second
 * session for the same account directly in the stub state, so the server holds two devices. The
 * device-management activity is then driven like a user would: the test waits for both rows,
 * checks that the device that logged in comes first and the other second, clicks the second row's
 * action and confirms the dialog. It ends by checking on the stub state that only the chosen
 * session was ended. The servers are stopped after each test so the next one starts them afresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.ui.setting.HoldDeviceActivity;
import com.dttpay.jiaofutong.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;
import stubserver.StubState;

/** The account's signed-in devices are listed, this one first, and another one is kicked off. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {

    @After
    public void stopServers() {
        // Runs after every test, failing ones included, so no stub server outlives its test.
        StubServers.stop();
    }

    @Test
    public void anotherDeviceIsKickedOff() throws Exception {
        StubServers servers = StubServers.start();
        // Set before login so code that reads this static context sees the test application.
        ChatDatabase.appContext = RuntimeEnvironment.getApplication();
        AccountPrefs prefs = new AccountPrefs(RuntimeEnvironment.getApplication());
        // The last argument is the device string; the list's title assertions below expect the
        // part between the two "-*-" separators. Captcha key and code are null because no wrong
        // attempts precede this login.
        UserProfile profile = ClientSession.rootNode.loginManager.login("zhangsan", "zhang123", null, null, "dev-*-Pixel-*-phone");
        assertTrue(profile.isEnabled());
        // What the sign-in screen keeps of the session.
        prefs.setLastLoginJid(profile.getSignature());
        // The nickname getter carries this session's dsid here: the last assertion looks the live
        // session up by the same value.
        prefs.setLastLoginDsid(profile.getNickname());
        prefs.setLastLoginSecret(profile.getJid());
        // Created in the stub state and not through the client, so the client learns of this
        // device only from the server's device list.
        StubState.Session phone = servers.state.openSession(servers.state.account(ZHANGSAN), "id2-*-iPhone-*-mobile");
        phone.clientId = "iOS";

        // setup() drives the activity to the resumed state; the list fills off the test thread,
        // hence the await that follows.
        HoldDeviceActivity activity = Robolectric.buildActivity(HoldDeviceActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.hold_device_list);
        // Two rows, one per live session: the login above and the session opened in the stub.
        ChatTestSupport.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Pixel", text(list, 0, R.id.hold_device_item_title));
        assertEquals("本机", text(list, 0, R.id.hold_device_item_description));
        assertEquals("iPhone", text(list, 1, R.id.hold_device_item_title));
        assertEquals("强制下线", text(list, 1, R.id.hold_device_item_description));

        // A row built by getView with no recycled view; clicking its description starts the kick,
        // which first asks for confirmation in a dialog.
        list.getAdapter().getView(1, null, list).findViewById(R.id.hold_device_item_description).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_ok).performClick();
        // The kick and the list refresh finish asynchronously, so the test waits for the second
        // row's label to change rather than reading it at once.
        ChatTestSupport.await(() -> "已登出".equals(text(list, 1, R.id.hold_device_item_description)));
        assertFalse(servers.state.isLive(phone));
        // Ending one session must leave the session of this device live.
        assertTrue(servers.state.isLive(servers.state.sessionByDsid(profile.getNickname())));
    }

    /**
     * Builds a fresh row through the adapter instead of reading the ListView's children, so it
     * works before any layout pass; the cast fails if the id is not a TextView.
     */
    static String text(ListView list, int row, int id) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
