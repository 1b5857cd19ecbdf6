/*
 * Signs the account in through the sign-in screen and waits until the saved index payload resolves
 * back to the password. It then closes every connection and resets the client and connection state
 * while the stored credentials stay, as after a reboot. Sending ACTION_BOOT_COMPLETED must make
 * the app reconnect by itself and obtain a new xsid, which the server's session record and the
 * local session manager must agree on.
 */
package com.dalsalix.messenger.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static stubserver.StubServersRule.await;

import android.content.Intent;

import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.ui.account.IMESignInWindowControllerTest;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServers;
import stubserver.StubServersRule;
import stubserver.StubState;
import unnamed.AppController;
import unnamed.Counter;
import unnamed.RpcClientManager;
import unnamed.SessionManager;
import unnamed.SessionManager.CredentialType;

/** After a reboot the boot broadcast signs the saved account in again, its saved index decrypted by the stub's crypto API. */
@RunWith(RobolectricTestRunner.class)
public class IMEBroadcastReceiverTest {

    @Rule
    public final StubServersRule servers = new StubServersRule();

    @Test
    public void bootSignsTheSavedAccountInAgainThroughDecrypt() throws Exception {
        IMESignInWindowControllerTest.nextStartedActivity(IMESignInWindowControllerTest.signIn("zhangsan", "zhang123"));
        // The payload is written after sign-in returns, so wait for its expected prefix before
        // reading it back.
        await(() -> AccountPrefs.getInstance().getIndexPayload().startsWith("598ikdfoer34084sdweIUEDi8"));
        // resolvePayload must recover the plain password from what was saved.
        assertEquals("zhang123", AccountPrefs.getInstance().resolvePayload(RuntimeEnvironment.getApplication()));
        // The reboot: no connection, the saved credentials and index kept.
        RpcClientManager.getInstance().closeAll();
        AppController.client = null;
        AppController.connState = new Counter();
        // The server-side session found by the locally stored dsid is the record whose xsid the
        // boot sign-in has to replace.
        StubState.Session session = StubServers.start().state.sessionByDsid(SessionManager.getInstance().getCredential(CredentialType.DSID));
        String oldXsid = session.xsid;

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Advances the main looper 60 s of fake time so that work the receiver posts or delays can
        // run.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);

        await(() -> AppController.client != null && AppController.client.isConnected());
        // A changed xsid on the server record, stored locally too, shows that the boot path did a
        // fresh sign-in rather than reusing the old token.
        assertNotEquals(oldXsid, session.xsid);
        assertEquals(session.xsid, SessionManager.getInstance().getCredential(CredentialType.XSID));
    }
}
