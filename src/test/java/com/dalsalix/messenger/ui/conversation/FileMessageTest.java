/*
 * Follows a file message from delivery to opening. The test uploads REPORT to the stub's upload
 * endpoint and delivers a file packet pointing at the returned url. It clicks the listed row to
 * reach FileAct and presses download. Once the saved copy is on disk, the test compares it with
 * REPORT and presses the same button again to get a view intent. Each screen is built from the
 * intent the previous one started, so any extras the chat puts on that intent reach the file
 * screen.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.ui.file.FileAct;
import com.dttpay.jiaofutong.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import unnamed.ChatTestSupport;
import unnamed.LocalConfig;
import unnamed.StubSession;

/** A file sent by a contact is listed in the chat, downloaded from the stub on its screen, and opened with another app. */
@RunWith(RobolectricTestRunner.class)
public class FileMessageTest {

    /**
     * Bytes of the file the contact sends; their length is the announced filesize, and the saved
     * copy must match them byte for byte.
     */
    static final byte[] REPORT = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void receivedFileIsDownloadedAndOpened() throws Exception {
        // External storage is reported as mounted so the file screen can write under
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatTestSupport.registered();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMEConversationDetailController.class).putExtra("toJid", LISI);
        final IMEConversationDetailController chat = Robolectric.buildActivity(IMEConversationDetailController.class, intent).setup().get();
        StubSession.until(() -> chat.findViewById(R.id.message_listview) != null);

        // The message announces name, size and type, and gives the url the stub returned for the
        // uploaded bytes, which the download later fetches.
        PIMEMessage.BodyFILE file = PIMEMessage.BodyFILE.newBuilder().setFilename("report.pdf").setFilesize(REPORT.length)
                .setFiletype("application/pdf").setFileurl(uploadedBySender(REPORT)).build();
        // Bodytype 4 tags the packet so that its body, the BodyFILE bytes, is listed as a file
        // row.
        session.servers.deliver(LISI, ZHANGSAN, PIMEMessage.Packet.newBuilder().setBodytype(4).setBody(file.toByteString()).build());
        final ListView list = (ListView) chat.findViewById(R.id.message_listview);
        // If the wait times out, prints the adapter count (-1 when no adapter is set), the header
        // and footer counts, and the number of packets the stub stores from LISI to ZHANGSAN, then
        // rethrows the failure.
        try { StubSession.until(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1); } catch (AssertionError e) { System.out.println("DBG count=" + (list.getAdapter() == null ? -1 : list.getAdapter().getCount()) + " h=" + list.getHeaderViewsCount() + " f=" + list.getFooterViewsCount() + " packets=" + session.servers.state.packetsBetween(session.servers.state.account(LISI), session.servers.state.account(ZHANGSAN), 0, Long.MAX_VALUE).size()); throw e; }
        StubSession.until(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        // With exactly one message, its row is the first position after the headers.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("report.pdf", ((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());
        // Clicking the row's content starts FileAct, which is captured as the chat's next started
        // activity.
        row.findViewById(R.id.content).performClick();
        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(FileAct.class.getName(), show.getComponent().getClassName());

        final FileAct screen = Robolectric.buildActivity(FileAct.class, show).setup().get();
        StubSession.until(() -> screen.findViewById(R.id.download_btn) != null);
        screen.findViewById(R.id.download_btn).performClick();
        // The expected location is the files subfolder of the app's external files directory,
        // named after the announced filename.
        String saved = screen.getExternalFilesDir(null) + "/files/report.pdf";
        // Waits for both the saved file on disk and a visible download button before reading the
        // bytes.
        StubSession.until(() -> new java.io.File(saved).exists() && screen.findViewById(R.id.download_btn).getVisibility() == View.VISIBLE);
        assertArrayEquals(REPORT, Files.readAllBytes(Paths.get(saved)));

        // With the file already saved, a second click on the same button starts a viewer instead
        // of downloading.
        screen.findViewById(R.id.download_btn).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The view intent points at the saved path and carries the MIME type the message
        // announced.
        assertEquals(saved, open.getData().getPath());
    }

    /** The sender's client puts the file on the upload server and sends its url. */
    private static String uploadedBySender(byte[] data) throws Exception {
        // The stub's upload endpoint is BASE_URL plus "/s".
        HttpURLConnection upload = (HttpURLConnection) new URL(LocalConfig.BASE_URL + "/s").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        // The raw bytes form the whole request body, and the stream is closed before the response
        // is read.
        try (OutputStream out = upload.getOutputStream()) {
            out.write(data);
        }
        // The JSON reply's url field becomes the message's fileurl.
        try (InputStream in = upload.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url");
        }
    }
}
