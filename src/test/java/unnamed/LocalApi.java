/*
 * A JUnit rule that, before each test, starts a MockWebServer on a free loopback port, repoints
 * every ApiUrls base URL at it and saves xsid "xsid-1" for the current user. Five base URLs are
 * public statics set directly; two are private instance fields on the singleton, set through
 * reflection with a trailing slash. After each test the server is shut down. The static await lets
 * tests wait for results that worker threads post to the main looper.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * For tests: a MockWebServer on 127.0.0.1 that every API base URL of ApiUrls points at, with the
 * session signed in as xsid "xsid-1".
 */
public class LocalApi extends ExternalResource {

    public final MockWebServer server = new MockWebServer();

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system choose a free port; base is built from the real port once the
        // server is up.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort();
        // Runs before the overrides so the local URLs are the last values written.
        EnvManager.initEnvironment();
        ApiUrls urls = ApiUrls.getInstance();
        ApiUrls.liveUrl = base;
        ApiUrls.bondingUrl = base;
        ApiUrls.billingUrl = base;
        ApiUrls.orderApiUrl = base;
        ApiUrls.feeRateUrl = base;
        // These two are private fields on the singleton, so they are reached through reflection,
        // and unlike the statics they get base followed by "/".
        for (String name : new String[] {"iqBaseUrl", "ssoBaseUrl"}) {
            Field field = ApiUrls.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(urls, base + "/");
        }
        ClientSession.rootNode.currentUser.saveXsid("xsid-1", 3600);
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so a failed shutdown is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds: worker threads hand results to it. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Waits at most 10 seconds. Each pass runs all queued main-looper work before checking the
        // condition, then sleeps 10 ms so worker threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
