/*
 * Follows sign-up from the sign-in screen to a connected client. The register button starts a web
 * screen whose link_url is the environment's web URL with titlebarVisible=0 appended, and that
 * page loads with its title bar hidden. The test then acts as the sign-up page: it opens a stub
 * web session for an existing account and hands the session's xsid to the JS bridge's
 * webRegistSuccess. It finally checks the signed-in jid, the remembered last jid, the channel, and
 * the client's connection. Servers are started per test, and the session is cleared afterwards.
 */
package com.dalsalix.messenger.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.ui.account.IMESignInWindowControllerFlavor;
import com.dttpay.jiaofutong.R;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;
import stubserver.StubState;
import unnamed.AppController;
import unnamed.ClientSession;
import unnamed.EnvManager;
import unnamed.SessionCleaner;

/** "register" on the sign-in screen opens the web sign-up page; the page's success call signs the user in. */
@RunWith(RobolectricTestRunner.class)
public class WebRegisterTest {

    /**
     * The handle from StubServers.start. The test reads accounts from its state and opens sessions
     * through it.
     */
    private StubServers servers;

    @Before
    public void startServers() throws Exception {
        servers = StubServers.start();
    }

    @After
    public void stopServers() {
        // Clears the session so the next test starts signed out.
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    @Test
    public void signUpPageSignsTheNewUserIn() throws Exception {
        IMESignInWindowControllerFlavor signIn = Robolectric.buildActivity(IMESignInWindowControllerFlavor.class).setup().get();
        signIn.findViewById(R.id.login_register).performClick();
        Intent page = shadowOf(signIn).getNextStartedActivity();
        // titlebarVisible=0 is appended directly to the web URL, and it is what hides the title
        // bar checked below.
        assertEquals(EnvManager.getEnvConfig().getWebUrl() + "titlebarVisible=0", page.getStringExtra("link_url"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // Idling the main looper lets the queued page load run before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getStringExtra("link_url"), ((WebView) web.findViewById(R.id.webview)).getUrl());
        assertEquals(View.GONE, web.findViewById(R.id.title_bar).getVisibility());

        // The sign-up page has made the account and its web session; it hands the session over.
        StubState.Account account = servers.state.findAccount("zhangsan", "username");
        String xsid = servers.state.openSession(account, "web-*-signup").xsid;
        // R.id.webview is a container, and its first child is the platform WebView that holds the
        // "JavaScriptInterface" bridge.
        android.webkit.WebView engine = (android.webkit.WebView) ((ViewGroup) web.findViewById(R.id.webview)).getChildAt(0);
        WebJsBridge bridge = (WebJsBridge) shadowOf(engine).getJavascriptInterface("JavaScriptInterface");
        // Passes the xsid, "100001", the account name, the password and the channel "web". The jid
        // asserted below begins with that same 100001, and the channel is kept as given.
        bridge.webRegistSuccess(xsid, "100001", "zhangsan", "zhang123", "web");

        assertEquals("100001@chatapp.example", ClientSession.rootNode.currentUser.userBuilder.getJid());
        assertEquals("100001@chatapp.example", AccountPrefs.getInstance().getLastLoginJid());
        assertEquals("web", ApplicationC.bluewareChannel);
        // The connection is polled on wall time every 100 ms for up to 20 s. The assert after the
        // loop fails if the client never connects.
        long until = System.currentTimeMillis() + 20000;
        while (!AppController.client.isConnected() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue(AppController.client.isConnected());
    }
}
