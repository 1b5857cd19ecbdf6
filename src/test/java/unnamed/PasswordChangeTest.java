/*
 * Drives the password change through its screens against the stub servers, checking each outcome
 * by logging in again through LoginManager. signIn logs the stub account in and stores its old
 * password with remember, as the sign-in screen would. The first test goes from the safety
 * screen's old-password dialog to ChangePwdAct and sets a valid new password. The second submits
 * passwords the screen must refuse on its own, and the third stores a wrong old password so the
 * change is rejected. submit fills the screen's fields and clicks, and latestMessage reads the
 * text of the newest dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.ui.account.HistoryRpcUserStore;
import com.dalsalix.messenger.ui.personal.ChangePwdAct;
import com.dalsalix.messenger.ui.personal.PersonalSafetyAct;
import com.dttpay.jiaofutong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** The old password opens the change screen, whose rules a new password must pass before the SSO takes it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    @Before
    public void signIn() throws Exception {
        StubServers.start();
        ChatDatabase.appContext = RuntimeEnvironment.getApplication();
        new AccountPrefs(RuntimeEnvironment.getApplication());
        assertTrue(ClientSession.rootNode.loginManager.login("zhangsan", "zhang123", null, null, "dev-*-Pixel-*-phone").isEnabled());
        // Stores the real password, which ChangePwdAct sends as the old one; the third test
        // overwrites it with a wrong value.
        remember("zhang123");
    }

    @After
    public void stopServers() {
        StubServers.stop();
    }

    @Test
    public void oldPasswordOpensTheChangeAndTheNewOneSignsIn() throws Exception {
        PersonalSafetyAct safety = Robolectric.buildActivity(PersonalSafetyAct.class).setup().get();
        safety.findViewById(R.id.tv_ModifyPassword_Info).performClick();
        // The dialog opened by the click; the old password typed into it is what lets OK go on to
        // ChangePwdAct.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_EditContent)).setText("zhang123");
        dialog.findViewById(R.id.tv_ok).performClick();
        Intent next = shadowOf(safety).getNextStartedActivity();
        // The captured intent is reused below, so ChangePwdAct starts with whatever extras the
        // safety screen gave it.
        assertEquals(ChangePwdAct.class.getName(), next.getComponent().getClassName());

        ChangePwdAct change = Robolectric.buildActivity(ChangePwdAct.class, next).setup().get();
        // 100001 is the account number shown for the stub account, the same one the personal tab
        // displays.
        assertEquals("100001", ((TextView) change.findViewById(R.id.tv_loginAccount_Info)).getText().toString());
        submit(change, "abc12345", "abc12345");
        // The success dialog appears only after the server answers, so the test waits for it
        // instead of checking at once.
        ChatTestSupport.await(() -> "修改密码成功".equals(latestMessage()));

        assertTrue(ClientSession.rootNode.loginManager.login("zhangsan", "abc12345", null, null, "dev-*-Pixel-*-phone").isEnabled());
        // Both logins go to the stub server, so the new password working and the old one failing
        // proves the server's copy changed.
        assertFalse(ClientSession.rootNode.loginManager.login("zhangsan", "zhang123", null, null, "dev-*-Pixel-*-phone").isEnabled());
    }

    @Test
    public void newPasswordsOutsideTheRulesAreRefusedBeforeAnyRequest() throws Exception {
        ChangePwdAct change = Robolectric.buildActivity(ChangePwdAct.class).setup().get();
        submit(change, "abc", "abc");
        // Each refusal is read straight after submit with no wait. Three characters is too short,
        // and the 17 characters of abc12345abc12345x too long; both get the 8-to-16 message.
        assertEquals("密码由8-16位数字和字母组成", latestMessage());
        submit(change, "abf84293xer47801p", "abf84293xer47801p");
        assertEquals("密码由8-16位数字和字母组成", latestMessage());
        submit(change, "12345678", "12345678");
        // Eight digits alone get the all-digits message, and eight identical letters get the
        // repeated-character message.
        assertEquals("密码不能是9位以下纯数字", latestMessage());
        submit(change, "aaaaaaaa", "aaaaaaaa");
        assertEquals("密码不能是相同字母或数字的组合", latestMessage());
        submit(change, "abc12345", "abc12346");
        // A mismatch between the two fields is reported by a toast, not a dialog, so latestMessage
        // would not see it.
        assertEquals("两次填写的密码不一致", ShadowToast.getTextOfLatestToast());
        // The old password still signing in shows that none of the five refused submissions
        // changed it.
        assertTrue(ClientSession.rootNode.loginManager.login("zhangsan", "zhang123", null, null, "dev-*-Pixel-*-phone").isEnabled());
    }

    @Test
    public void aWrongStoredOldPasswordIsReported() throws Exception {
        // Overwrites the stored password, so the change request carries a wrong old password; the
        // refusal comes back as a toast, and the real password stays valid.
        remember("zhang999");
        ChangePwdAct change = Robolectric.buildActivity(ChangePwdAct.class).setup().get();
        submit(change, "abc12345", "abc12345");
        ChatTestSupport.await(() -> "原始密码错误!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ClientSession.rootNode.loginManager.login("zhangsan", "zhang123", null, null, "dev-*-Pixel-*-phone").isEnabled());
    }

    /** What the sign-in screen keeps of the account: its jid and the password typed. */
    static void remember(String password) {
        AccountInfo2 account = new AccountInfo2();
        account.account = "zhangsan";
        account.jid = ZHANGSAN;
        account.password = password;
        HistoryRpcUserStore.getInstance(RuntimeEnvironment.getApplication());
        new HistoryRpcUserStore(RuntimeEnvironment.getApplication()).addUser(account);
    }

    static void submit(ChangePwdAct change, String password, String again) {
        ((EditText) change.findViewById(R.id.et_NewPassword)).setText(password);
        ((EditText) change.findViewById(R.id.et_NewPasswordAgain)).setText(again);
        // The title bar's right button submits the form.
        change.findViewById(R.id.titlebar_rightbutton).performClick();
    }

    static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or the latest one has no tv_message view.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.tv_message);
        return message == null ? null : message.getText().toString();
    }
}
