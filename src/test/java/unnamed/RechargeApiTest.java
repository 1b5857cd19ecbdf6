/*
 * Points ApiUrls.liveUrl at a MockWebServer and calls RechargeApi.getBalanceByCode. Each test
 * checks the returned balance, BalanceHolder and, for the success case, the request the server
 * recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

/** Recharge codes through HttpUtils against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RechargeApiTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void pointAtServer() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        EnvManager.initEnvironment();
        ApiUrls.getInstance();
        // Assigned after initEnvironment and getInstance, so this address is the one left in place
        // for the request.
        ApiUrls.liveUrl = "http://127.0.0.1:" + server.getPort();
        // -1 is the unloaded value that the error test expects to survive.
        BalanceHolder.setBalance(-1);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void redeemedCodeGivesAndStoresTheNewBalance() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":{\"balance\":42.5}}"));

        double balance = new RechargeApi().getBalanceByCode("xsid-1", "A B&7");

        assertEquals(42.5, balance, 0);
        assertEquals(42.5, BalanceHolder.getBalance(), 0);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/live/recharge.do", request.getRequestUrl().encodedPath());
        assertEquals("xsid-1", request.getRequestUrl().queryParameter("xsid"));
        // The code's space and ampersand must be encoded in the query, or queryParameter would not
        // return it whole.
        assertEquals("A B&7", request.getRequestUrl().queryParameter("code"));
    }

    @Test
    public void serverErrorLeavesTheBalanceUnloaded() throws Exception {
        // The body would give 9 if it were read, so getting -1 shows that the 500 status alone
        // decides the outcome.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"code\":200,\"data\":{\"balance\":9}}"));

        assertEquals(-1, new RechargeApi().getBalanceByCode("xsid-1", "C1"), 0);
        assertEquals(-1, BalanceHolder.getBalance(), 0);
    }
}
