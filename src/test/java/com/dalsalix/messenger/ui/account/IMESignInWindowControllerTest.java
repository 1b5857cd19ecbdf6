/*
 * Holds sign-in helpers that other tests reuse: signIn fills and submits the screen, and
 * nextStartedActivity waits for the activity it starts next. The tests check three cases: the main
 * window opens and the client connects with the right password, the server's message is toasted
 * for a wrong one, and the loading dialog closes when the wxapi entry activity gets a cancelled
 * answer.
 */
package com.dalsalix.messenger.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubServersRule.await;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dalsalix.xmpp.wxapi.WXEntryActivity;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServersRule;
import unnamed.AppController;

/** The sign-in screen against the stub SSO and IM servers on 127.0.0.1, as a user types. */
@RunWith(RobolectricTestRunner.class)
public class IMESignInWindowControllerTest {

    @Rule
    public final StubServersRule servers = new StubServersRule();

    /** Opens the sign-in screen, types the account and password and presses the sign-in button. */
    public static IMESignInWindowControllerFlavor signIn(String account, String password) {
        // setupActivity runs create through resume, so the fields exist before text is typed.
        IMESignInWindowControllerFlavor screen = Robolectric.setupActivity(IMESignInWindowControllerFlavor.class);
        ((EditText) screen.findViewById(R.id.login_username_et)).setText(account);
        ((EditText) screen.findViewById(R.id.login_pwd_et)).setText(password);
        // Sign-in runs off the main thread, so callers must wait with nextStartedActivity or await
        // instead of checking at once.
        screen.findViewById(R.id.login_but).performClick();
        return screen;
    }

    /** The activity the screen starts once its sign-in thread is done. */
    public static Intent nextStartedActivity(IMESignInWindowControllerFlavor screen) throws Exception {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the first non-null intent;
        // getNextStartedActivity consumes it, so a second call would return the following one.
        await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void rightPasswordOpensTheMainWindowAndRegistersTheSocket() throws Exception {
        Intent next = nextStartedActivity(signIn("zhangsan", "zhang123"));

        assertEquals(IMEMainWindowControllerFlavor.class.getName(), next.getComponent().getClassName());
        // The connection comes up after the main window starts, so it is awaited on its own.
        await(() -> AppController.client.isConnected());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        signIn("zhangsan", "zhang124");

        // The toast text comes from the server's reply, so it is polled instead of read once.
        await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** WeChat answers the sign-in request as cancelled; the screen's loading dialog closes. */
    @Test
    public void cancelledWeChatSignInClosesTheLoadingDialog() throws Exception {
        IMESignInWindowControllerFlavor screen = Robolectric.setupActivity(IMESignInWindowControllerFlavor.class);

        screen.findViewById(R.id.iv_weixin).performClick();
        // Idles the main looper so that the posted work showing the loading dialog and starting
        // the entry activity runs.
        ShadowLooper.idleMainLooper();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Intent answer = shadowOf(screen).getNextStartedActivity();
        // Only the class-name suffix is matched, and the intent is then built as WXEntryActivity.
        assertTrue(answer.getComponent().getClassName().endsWith(".wxapi.WXEntryActivity"));
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // Lets the entry activity handle the answer and notify the screen before the dialog is
        // checked.
        ShadowLooper.idleMainLooper();

        assertTrue(entry.isFinishing());
        assertFalse(loading.isShowing());
    }
}
