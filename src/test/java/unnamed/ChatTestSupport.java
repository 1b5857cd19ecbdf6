package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.ui.account.AccountPrefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stubserver.StubServers;

/** Signs a user in through LoginManager against the stub servers, as the sign-in screen does, and waits for the app's own background work. */
class ChatTestSupport {

    static final String ZHANGSAN = "100001@chatapp.example";
    static final String LISI = "100002@chatapp.example";

    static StubServers signIn(String user, String password) throws Exception {
        StubServers servers = StubServers.start();
        ChatDatabase.appContext = RuntimeEnvironment.getApplication();
        new AccountPrefs(RuntimeEnvironment.getApplication());
        UserProfile profile = ClientSession.rootNode.loginManager.login(user, password, null, null, "dev-*-Pixel-*-phone");
        assertTrue(profile.isEnabled());
        ClientSession.rootNode.loginManager.onLoginSucceeded();
        await(() -> AppController.connState.value == 5);
        return servers;
    }

    /** Runs the main looper (where the session bus delivers) until the condition holds, for at most 20 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    static PIMEMessage.Packet text(String text) {
        return PIMEMessage.Packet.newBuilder().setBodytype(0)
                .setBody(PIMEMessage.BodyTXT.newBuilder().setText(text).build().toByteString()).build();
    }

    static ChatMessage find(ChatMessageBatch batch, String srcid) {
        for (ChatMessage m : batch.messages()) {
            if (srcid.equals(m.packetBuilder.getSrcid())) {
                return m;
            }
        }
        return null;
    }

    static void assertText(String expected, ChatMessage message) {
        assertEquals(expected, message.getTxtBody().getText());
    }
}
