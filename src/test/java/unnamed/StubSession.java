package unnamed;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServers;
import stubserver.StubServersRule;

/** Signs a stub account in through LoginManager and waits for what the app's tasks report. */
public final class StubSession {

    private StubSession() {
    }

    /** Signs the account in before each test and out after it, stopping the servers. */
    public static final class SignedIn extends org.junit.rules.ExternalResource {
        private final String account;
        private final String password;
        /**
         * Set by before(); null until then. signOut() stops the servers whether or not this is
         * set.
         */
        public StubServers servers;

        public SignedIn(String account, String password) {
            this.account = account;
            this.password = password;
        }

        @Override
        protected void before() throws Exception {
            servers = signIn(account, password);
        }

        @Override
        protected void after() {
            signOut();
        }
    }

    /**
     * Starts the stub servers, logs in and returns only once the app's client reports a
     * connection, so a test starts with a live session.
     */
    public static StubServers signIn(String account, String password) throws Exception {
        StubServers servers = StubServers.start();
        ChatDatabase.appContext = RuntimeEnvironment.getApplication();
        LoginManager loginManager = ClientSession.rootNode.loginManager;
        // Fails the test at once if the login result is not enabled, rather than waiting on a
        // connection that cannot come.
        assertTrue(loginManager.login(account, password, null, null, "dev-*-Pixel-*-phone").isEnabled());
        loginManager.onLoginSucceeded();
        // Waits through the main looper, where the connection is reported.
        StubServersRule.await(() -> AppController.client.isConnected());
        return servers;
    }

    /** Another account on the same servers, as after signing out and in on the device. */
    public static void switchTo(String account, String password) throws Exception {
        // The servers are not stopped here, unlike in signOut(), and the StubServers that signIn
        // returns is dropped.
        SessionCleaner.clearSession();
        signIn(account, password);
    }

    public static void signOut() {
        // The session is cleared while its servers still run; the servers are stopped last.
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    /** The user's card, fetched by the app's cache as a screen showing the user would. */
    public static UserInfo2 card(String jid) throws InterruptedException {
        // Polls 200 times with 25 ms between calls, about 5 s in all, before failing.
        for (int i = 0; i < 200; i++) {
            UserInfo2 info = UserInfoCache.getInstance().getUserInfo(jid);
            if (info != null) {
                return info;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no card for " + jid);
    }

    /** Runs the main looper until the condition holds (events reach subscribers there). */
    public static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        StubServersRule.await(condition);
    }

    /** A handler on its own thread whose messages the test takes in order. */
    public static final class Replies {
        private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        public final Handler handler;

        public Replies() {
            HandlerThread thread = new HandlerThread("replies");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The looper recycles a message once handleMessage returns, so a copy is
                    // queued instead of the original.
                    Message copy = Message.obtain();
                    copy.copyFrom(msg);
                    messages.add(copy);
                }
            };
        }

        public Message next() throws InterruptedException {
            // Waits up to 20 s for each reply, then fails the test.
            Message m = messages.poll(20, TimeUnit.SECONDS);
            if (m == null) {
                throw new AssertionError("no reply");
            }
            return m;
        }
    }
}
