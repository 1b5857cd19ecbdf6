/*
 * Starts EventTracker while the report URL points at a closed port, so the startup event cannot be
 * sent and stays in the statistics database. It then points the URL at a MockWebServer and tracks
 * one more event. The test expects two posts carrying both events, after which the database is
 * empty. drainUploads waits on EventTracker.executor between steps, and storedEvents counts the
 * events kept across all stored sessions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** Usage statistics: events are stored in SQLite and posted to the stats endpoint on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatisticsUploadTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        // Clears the static tracker so the next test starts a new one.
        EventTracker.statistics = null;
        server.shutdown();
    }

    @Test
    public void eventsAreStoredKeptOnFailureAndUploadedLater() throws Exception {
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so posts there fail to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ReportSender.reportUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/report/info.do";
        closed.close();
        Application app = RuntimeEnvironment.getApplication();
        EventTracker.init(app);

        EventTracker.startStatistics(app);
        // Lets the failed upload finish before counting, so the count is not read mid-attempt.
        drainUploads();

        StatisticsDatabase database = ((SessionUploader) EventTracker.statistics.uploader).database;
        // The one event kept is the startup event, which shows up as app_started in a later body.
        assertEquals(1, storedEvents(database));

        server.start(InetAddress.getByName("127.0.0.1"), 0);
        ReportSender.reportUrl = server.url("/report/info.do").toString();
        server.enqueue(new MockResponse());
        // Two responses, one for each post the test reads below.
        server.enqueue(new MockResponse());
        EventTracker.track("open_chat", "from_list", true);

        // The order of the two posts is not fixed, so both bodies are joined before searching.
        String bodies = body() + body();
        assertTrue(bodies, bodies.contains("\"event\":\"app_started\""));
        assertTrue(bodies, bodies.contains("\"event\":\"open_chat\""));
        assertTrue(bodies, bodies.contains("\"label\":\"from_list\""));
        drainUploads();
        // After both posts are answered, no event is left stored.
        assertEquals(0, storedEvents(database));
    }

    private String body() throws Exception {
        okhttp3.mockwebserver.RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/report/info.do", request.getRequestUrl().encodedPath());
        assertEquals("android", request.getRequestUrl().queryParameter("tos"));
        // The body is form-encoded, so it is URL-decoded before the JSON fragments are searched.
        return URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
    }

    /** Each pass may queue the next, so waits until a pass finds the queue empty. */
    private static void drainUploads() throws Exception {
        // Submits ten empty tasks one after another and waits up to 20 seconds for each; a timeout
        // throws and fails the test.
        for (int i = 0; i < 10; i++) {
            EventTracker.executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(20, TimeUnit.SECONDS);
        }
    }

    private static int storedEvents(StatisticsDatabase database) {
        int count = 0;
        // Sessions are kept under the key "sessions", and each session's events under the key
        // eventsKeyFor gives for it.
        HashMap<String, Session> sessions = database.readSessions("sessions");
        for (Session session : sessions.values()) {
            HashMap<String, Event> events = database.readEventMap(database.eventsKeyFor(session));
            // A session with no event map counts as zero.
            count += events == null ? 0 : events.size();
        }
        return count;
    }
}
