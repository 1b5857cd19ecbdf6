/*
 * Signs the test account in through the UI, starts the backend and notify services, then posts a
 * second sign-in for the same account straight to the auth URL under another device header. The
 * first device must react: it starts KickoffDialogAct with a message naming the other device,
 * empties the dsid and drops the client. A new sign-in screen then prefills the account name.
 */
package com.dalsalix.messenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubServersRule.await;

import android.content.Intent;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServersRule;
import unnamed.AppController;
import unnamed.CryptoUtils2;
import unnamed.HttpUtils;
import unnamed.SessionManager;

/** A second sign-in of the account on the stub servers kicks the first device off. */
@RunWith(RobolectricTestRunner.class)
public class KickoffDialogActTest {

    @Rule
    public final StubServersRule servers = new StubServersRule();

    @Test
    public void secondSignInOfTheAccountShowsTheDialogAndClearsTheSession() throws Exception {
        IMESignInWindowControllerTest.nextStartedActivity(IMESignInWindowControllerTest.signIn("zhangsan", "zhang123"));
        await(() -> AppController.client.isConnected());
        // The services the application starts, as the system creates them.
        Robolectric.setupService(BackendService.class);
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1, as for a first
        // start.
        Robolectric.buildService(MessageNotifyer.class).create().startCommand(0, 1);

        // The same account signs in on another phone.
        Map<String, String> params = new HashMap<>();
        params.put("id", "zhangsan");
        // Only SHA-1 and MD5 hex digests of the password are posted, never the plain text.
        params.put("sha1", CryptoUtils2.sha1Hex("zhang123"));
        params.put("md5", CryptoUtils2.md5Hex("zhang123"));
        params.put("loginType", "username");
        params.put("clientId", "Android");
        // The X-UA header carries the device model percent-encoded; the message check below
        // expects it decoded, with %20 as a space.
        HttpUtils.postFormWithField(Constants.AUTHURL, "X-UA", "other-device-*-Mate%2020-*-mobile", params);

        Intent[] dialog = new Intent[1];
        // Other activities may be started first, so each poll drains one started intent and keeps
        // it only if it targets KickoffDialogAct.
        await(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && KickoffDialogAct.class.getName().equals(started.getComponent().getClassName())) {
                dialog[0] = started;
            }
            return dialog[0] != null;
        });
        String message = dialog[0].getStringExtra("kickoffMsg");
        assertTrue(message, message.contains("在Mate 20上登录"));
        KickoffDialogAct shown = Robolectric.buildActivity(KickoffDialogAct.class, dialog[0]).setup().get();
        assertEquals(message, ((TextView) shown.findViewById(R.id.tv_message)).getText().toString());
        // Being kicked off must empty the dsid credential and null AppController.client.
        assertTrue(TextUtils.isEmpty(SessionManager.getInstance().getCredential(SessionManager.CredentialType.DSID)));
        assertNull(AppController.client);
        // Signing in again, the account is offered from the history of accounts.
        IMESignInWindowControllerFlavor signIn = Robolectric.setupActivity(IMESignInWindowControllerFlavor.class);
        // The name is read right after setup, so it must be filled in while the screen is created.
        assertEquals("zhangsan", ((EditText) signIn.findViewById(R.id.login_username_et)).getText().toString());
    }
}
