package com.dalsalix.messenger.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dttpay.jiaofutong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;
import unnamed.AppController;
import unnamed.SessionCleaner;

/** J03: the sign-in screen against the stub SSO and IM servers on 127.0.0.1, as a user types. */
@RunWith(RobolectricTestRunner.class)
public class IMESignInWindowControllerTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
        unnamed.ChatDatabase.appContext = org.robolectric.RuntimeEnvironment.getApplication(); // TEMP until ApplicationC
    }

    @After
    public void stopServers() {
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    /** Opens the sign-in screen, types the account and password and presses the sign-in button. */
    public static IMESignInWindowControllerFlavor signIn(String account, String password) {
        IMESignInWindowControllerFlavor screen = Robolectric.setupActivity(IMESignInWindowControllerFlavor.class);
        ((EditText) screen.findViewById(R.id.login_username_et)).setText(account);
        ((EditText) screen.findViewById(R.id.login_pwd_et)).setText(password);
        screen.findViewById(R.id.login_but).performClick();
        return screen;
    }

    /** The activity the screen starts, waiting for the sign-in thread (20 s at most). */
    public static Intent nextStartedActivity(IMESignInWindowControllerFlavor screen) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return next;
    }

    @Test
    public void rightPasswordShowsTheMainWindowAndRegistersTheSocket() throws Exception {
        Intent next = nextStartedActivity(signIn("zhangsan", "zhang123"));

        assertEquals(IMEMainWindowControllerFlavor.class.getName(), next.getComponent().getClassName());
        IMEMainWindowControllerFlavor main = Robolectric.buildActivity(IMEMainWindowControllerFlavor.class, next).setup().get();
        assertEquals(R.id.main_tab_home, ((RadioGroup) main.findViewById(R.id.main_tab)).getCheckedRadioButtonId());
        long until = System.currentTimeMillis() + 20000;
        while (!AppController.client.isConnected() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue(AppController.client.isConnected());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        signIn("zhangsan", "zhang124");

        long until = System.currentTimeMillis() + 20000;
        while (!"用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }
}
