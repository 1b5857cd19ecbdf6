package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** J03 below the screen: LoginManager against the stub SSO and IM servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
        ChatDatabase.appContext = org.robolectric.RuntimeEnvironment.getApplication();
        new com.dalsalix.messenger.ui.account.AccountPrefs(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServers() {
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    @Test
    public void rightPasswordRegistersTheSocket() throws Exception {
        LoginManager loginManager = ClientSession.rootNode.loginManager;
        UserProfile profile = loginManager.login("zhangsan", "zhang123", null, null, "dev-*-Pixel-*-phone");
        assertTrue(profile.isEnabled());
        loginManager.onLoginSucceeded();
        long until = System.currentTimeMillis() + 20000;
        while (!AppController.client.isConnected() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue(AppController.client.isConnected());
    }

    @Test
    public void afterThreeWrongPasswordsTheCaptchaIsAskedForAndAnswered() throws Exception {
        LoginManager loginManager = ClientSession.rootNode.loginManager;
        for (int i = 0; i < 3; i++) {
            loginManager.login("zhangsan", "nope", null, null, "dev-*-Pixel-*-phone");
        }
        UserProfile asked = loginManager.login("zhangsan", "zhang123", null, null, "dev-*-Pixel-*-phone");
        assertFalse(asked.isEnabled());
        assertEquals("403001", asked.getStatus());
        String captchaKey = asked.getMobile();
        String code = StubServers.start().state.captchaCode(captchaKey);

        UserProfile profile = loginManager.login("zhangsan", "zhang123", captchaKey, code, "dev-*-Pixel-*-phone");

        assertTrue(profile.isEnabled());
    }

    @Test
    public void wrongPasswordIsRefused() {
        UserProfile profile = ClientSession.rootNode.loginManager.login("zhangsan", "nope", null, null, "dev-*-Pixel-*-phone");
        assertFalse(profile.isEnabled());
        assertEquals("用户名或密码错误", profile.getEmail());
    }
}
