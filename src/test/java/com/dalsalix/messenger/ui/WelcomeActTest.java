/*
 * Starts the stub servers once for the class and stops them after all tests. Before each test
 * saved credentials are cleared, and after each one the session is cleared, so every launch begins
 * from the same state. Each test sets the hasGuide preference and may save credentials; launch
 * then builds WelcomeAct and returns the class of the first activity started.
 */
package com.dalsalix.messenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dalsalix.messenger.ui.account.IMESignInWindowControllerFlavor;
import com.dalsalix.messenger.utils.PreferencesManager;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;
import stubserver.StubState;
import unnamed.CryptoUtils2;
import unnamed.SessionCleaner;
import unnamed.SessionManager;
import unnamed.SessionManager.CredentialType;

/**
 * The launch job: WelcomeAct sends a first run to the guide, signs saved credentials in with their
 * xsid at the stub servers, and opens the sign-in screen when there is nothing to sign in with.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActTest {

    /**
     * Shared by all tests so they can sign accounts in directly on the server state.
     */
    private static StubServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Before
    public void freshProcess() {
        // Clears saved credentials so that a test which saves none sees an empty store.
        SessionManager.getInstance().clearCredentials();
    }

    /** A signed-in launch leaves the long connection open; the next launch starts without it. */
    @After
    public void closeConnection() {
        SessionCleaner.clearSession();
    }

    @Test
    public void firstRunOpensTheGuide() throws Exception {
        PreferencesManager.getInstance().putBoolean("hasGuide", false);

        assertEquals(GuideActivity.class.getName(), launch());
    }

    @Test
    public void savedCredentialsSignInWithTheXsid() throws Exception {
        PreferencesManager.getInstance().putBoolean("hasGuide", true);
        // Signs in on the server side only, without the app, to get a valid dsid, secret and xsid
        // to save locally.
        StubState.Session session = servers.state.signIn("zhangsan", "username", CryptoUtils2.sha1Hex("zhang123"), "test");
        saveCredentials(session.account.jid, session.dsid, session.secret, session.xsid);

        assertEquals(IMEMainWindowControllerFlavor.class.getName(), launch());
        String rpcToken = SessionManager.getInstance().getCredential(CredentialType.RPCXSID);
        // The xsid sign-in must leave an RPC token that the server maps back to the same account's
        // jid.
        assertNotNull("the server's RPC token for the xsid is kept", servers.state.accountByToken(rpcToken));
        assertEquals(session.account.jid, servers.state.accountByToken(rpcToken).jid);
    }

    @Test
    public void anXsidTheServerRefusesLeadsToSignIn() throws Exception {
        PreferencesManager.getInstance().putBoolean("hasGuide", true);
        StubState.Session session = servers.state.signIn("lisi", "username", CryptoUtils2.sha1Hex("lisi1234"), "test");
        // The dsid and secret are valid but the xsid is a fixed string the server never issued, so
        // WelcomeAct must fall back to the sign-in screen.
        saveCredentials(session.account.jid, session.dsid, session.secret, "0123456789abcdef0123");

        assertEquals(IMESignInWindowControllerFlavor.class.getName(), launch());
    }

    @Test
    public void noCredentialsOpenTheSignInScreen() throws Exception {
        PreferencesManager.getInstance().putBoolean("hasGuide", true);

        assertEquals(IMESignInWindowControllerFlavor.class.getName(), launch());
    }

    private static void saveCredentials(String jid, String dsid, String secret, String xsid) {
        SessionManager sessions = SessionManager.getInstance();
        // Only the XSID gets a nonzero third argument, StubState.XSID_LIFETIME; the others get 0.
        sessions.setCredential(CredentialType.JID, jid, 0);
        sessions.setCredential(CredentialType.DSID, dsid, 0);
        sessions.setCredential(CredentialType.SECRET, secret, 0);
        sessions.setCredential(CredentialType.XSID, xsid, StubState.XSID_LIFETIME);
    }

    /**
     * Launches WelcomeAct and returns the class of the screen it opens, letting its timers and its
     * worker thread (which talks to the stub servers) run for up to 20 s.
     */
    private static String launch() throws Exception {
        WelcomeAct activity = Robolectric.buildActivity(WelcomeAct.class, new Intent()).setup().get();
        // Polls for up to 20000 ms of wall time. The worker thread needs real time and the main
        // looper's delayed messages need fake time, so each round sleeps 20 ms and then advances
        // the looper 100 ms.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The next screen may be started from the activity or from the application context, so
            // both shadows are checked.
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                return next.getComponent().getClassName();
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // null when nothing started within 20 s, which then fails the caller's assertEquals.
        return null;
    }
}
