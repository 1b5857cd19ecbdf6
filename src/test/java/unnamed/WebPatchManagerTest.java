/*
 * Tests that WebPatchManager.checkAndUpdate installs a web app's archive only when the archive's
 * SHA-256 matches the hash in the page's headers, using a local MockWebServer. Each round first
 * calls serve, which queues a page whose IMEWebApp headers give the version, hash, app name and
 * archive URL, followed by the archive bytes. The test then runs checkAndUpdate and reads
 * getPatchPath.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okio.Buffer;

/** A web app's local copy is replaced only by an archive whose SHA-256 is the one its server names. */
@RunWith(RobolectricTestRunner.class)
public class WebPatchManagerTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Both stored keys are blanked so that nothing recorded before this test counts as an
        // installed patch, which the first assertion relies on.
        PreferenceUtils.getInstance().putString("WebPatchResourcePathKey", "");
        PreferenceUtils.getInstance().putString("WebPatchResourceCodeKey", "");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * MockWebServer answers requests in the order responses were queued, whatever path is asked
     * for, so each serve call must come before the checkAndUpdate it feeds.
     */
    private void serve(String uts, String sha256, byte[] zip) {
        server.enqueue(new MockResponse().setBody("<html/>").addHeader("IMEWebApp.uts", uts)
                .addHeader("IMEWebApp.sha256", sha256).addHeader("IMEWebApp.name", "pay")
                .addHeader("IMEWebApp.all", server.url("/pay/" + uts + ".zip").toString()));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
    }

    @Test
    public void onlyTheArchiveWithTheNamedHashIsInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("<html>pay</html>".getBytes("UTF-8"));
        zip.close();
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray())) {
            // Each byte becomes two lowercase hex digits, so the hash is 64 characters, for
            // example byte 0x0a becomes "0a".
            sha256.append(String.format("%02x", b));
        }

        // a hash one digit off (the archive's own hash may start with 0: its entry carries the time)
        serve("41", (sha256.charAt(0) == '0' ? "1" : "0") + sha256.substring(1), bytes.toByteArray());
        WebPatchManager.checkAndUpdate(app, server.url("/pay/index.html").toString());
        // The archive with the mismatched hash is refused, so no patch path is recorded.
        assertEquals("", WebPatchManager.getPatchPath());

        serve("42", sha256.toString(), bytes.toByteArray());
        WebPatchManager.checkAndUpdate(app, server.url("/pay/index.html").toString());
        File installed = new File(app.getFilesDir(), "web/pay.42");
        // The archive is unpacked under files/web/<name>.<uts>, "pay.42" here, and the path is
        // returned with a trailing slash.
        assertEquals(installed.getPath() + "/", WebPatchManager.getPatchPath());
        assertTrue(new File(installed, "index.html").exists());
    }
}
