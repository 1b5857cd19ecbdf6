package com.dalsalix.messenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsalix.messenger.notify.MessageNotifyer;
import com.dalsalix.messenger.services.BackendService;
import com.dalsalix.messenger.ui.account.IMESignInWindowControllerFlavor;
import com.dalsalix.messenger.ui.account.IMESignInWindowControllerTest;
import com.dalsalix.messenger.utils.Constants;
import com.dttpay.jiaofutong.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;
import unnamed.AppController;
import unnamed.CryptoUtils2;
import unnamed.HttpUtils;
import unnamed.SessionCleaner;
import unnamed.SessionManager;

/** J50: a second sign-in of the account on the stub servers kicks the first device off. */
@RunWith(RobolectricTestRunner.class)
public class KickoffDialogActTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
        unnamed.ChatDatabase.appContext = RuntimeEnvironment.getApplication(); // TEMP until ApplicationC
        MessageNotifyer.appContext = RuntimeEnvironment.getApplication(); // TEMP until ApplicationC
    }

    @After
    public void stopServers() {
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    @Test
    public void secondSignInOfTheAccountShowsTheDialogAndClearsTheSession() throws Exception {
        IMESignInWindowControllerTest.nextStartedActivity(IMESignInWindowControllerTest.signIn("zhangsan", "zhang123"));
        long until = System.currentTimeMillis() + 20000;
        while (!AppController.client.isConnected() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        // The services the application starts, as the system creates them.
        Robolectric.setupService(BackendService.class);
        Robolectric.buildService(MessageNotifyer.class).create().startCommand(0, 1);

        Map<String, String> params = new HashMap<>();
        params.put("id", "zhangsan");
        params.put("sha1", CryptoUtils2.sha1Hex("zhang123"));
        params.put("md5", CryptoUtils2.md5Hex("zhang123"));
        params.put("loginType", "username");
        params.put("clientId", "Android");
        HttpUtils.postFormWithField(Constants.AUTHURL, "X-UA", "other-device-*-Mate%2020-*-mobile", params);

        Intent dialog = null;
        until = System.currentTimeMillis() + 20000;
        while (dialog == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && KickoffDialogAct.class.getName().equals(started.getComponent().getClassName())) {
                dialog = started;
            }
            Thread.sleep(50);
        }
        String message = dialog.getStringExtra("kickoffMsg");
        assertTrue(message, message.contains("在Mate 20上登录"));
        KickoffDialogAct shown = Robolectric.buildActivity(KickoffDialogAct.class, dialog).setup().get();
        assertEquals(message, ((TextView) shown.findViewById(R.id.tv_message)).getText().toString());
        assertTrue(TextUtils.isEmpty(SessionManager.getInstance().getCredential(SessionManager.CredentialType.DSID)));
        assertNull(AppController.client);
        // Signing in again, the account is offered from the history of accounts.
        IMESignInWindowControllerFlavor signIn = Robolectric.setupActivity(IMESignInWindowControllerFlavor.class);
        assertEquals("zhangsan", ((EditText) signIn.findViewById(R.id.login_username_et)).getText().toString());
    }
}
