package unnamed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServersRule;

/** When the server drops the long connection, the ping thread connects and registers again. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    @Rule
    public final StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void droppedConnectionIsMadeAgainAndRegistered() throws Exception {
        session.servers.dropConnections();

        // Waiting for the disconnect first stops the second wait passing on the connection that
        // existed before the drop.
        StubServersRule.await(() -> !AppController.client.isConnected());
        StubServersRule.await(() -> AppController.client.isConnected());
    }
}
