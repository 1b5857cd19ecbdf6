/*
 * Drives LoginManager against the stub SSO that StubServersRule runs. Three wrong passwords make
 * the next, correct login come back disabled with status "403001" and a captcha key in the mobile
 * field. The test reads the matching code from the stub state, logs in again with the key and the
 * code, and expects success.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;
import stubserver.StubServersRule;

/** The captcha: LoginManager against the stub SSO on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    @Rule
    public final StubServersRule servers = new StubServersRule();

    @Test
    public void afterThreeWrongPasswordsTheCaptchaIsAskedForAndAnswered() throws Exception {
        LoginManager loginManager = ClientSession.rootNode.loginManager;
        for (int i = 0; i < 3; i++) {
            // The results of the wrong attempts are ignored; they matter only because the server
            // counts them.
            loginManager.login("zhangsan", "nope", null, null, "dev-*-Pixel-*-phone");
        }
        UserProfile asked = loginManager.login("zhangsan", "zhang123", null, null, "dev-*-Pixel-*-phone");
        assertFalse(asked.isEnabled());
        assertEquals("403001", asked.getStatus());
        String captchaKey = asked.getMobile();
        // Relies on start() giving back the servers the rule already runs, since only their state
        // knows this key.
        String code = StubServers.start().state.captchaCode(captchaKey);

        UserProfile profile = loginManager.login("zhangsan", "zhang123", captchaKey, code, "dev-*-Pixel-*-phone");

        assertTrue(profile.isEnabled());
    }
}
