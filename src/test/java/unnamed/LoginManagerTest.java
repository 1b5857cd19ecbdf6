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

/** Password sign-in through LoginManager against the stub SSO and portal on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    @Before
    public void startServers() throws Exception {
        StubServers.start();
    }

    @After
    public void stopServers() {
        StubServers.stop();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneSignsIn() {
        LoginManager loginManager = ClientSession.rootNode.loginManager;

        UserProfile refused = loginManager.login("zhangsan", "zhang124", null, null, "ua");
        assertFalse(refused.isEnabled());
        assertEquals("用户名或密码错误", refused.getEmail());

        UserProfile signedIn = loginManager.login("13800000001", "zhang123", null, null, "ua");
        assertTrue(signedIn.isEnabled());
        assertEquals("100001@chatapp.example", ClientSession.rootNode.currentUser.userBuilder.getJid());
    }
}
