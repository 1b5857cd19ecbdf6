package stubserver;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import unnamed.SessionCleaner;

/** Runs a test against the stub servers, from a signed-out app to a signed-out app. */
public class StubServersRule extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        // Clearing before start as well as after means a test starts signed out even if an earlier
        // one left a session.
        SessionCleaner.clearSession();
        StubServers.start();
    }

    @Override
    protected void after() {
        SessionCleaner.clearSession();
        StubServers.stop();
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Fails rather than hangs once 20 s pass; idling the looper each round lets the
            // main-thread callbacks that satisfy the condition run.
            assertTrue("timed out", System.currentTimeMillis() < until);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
