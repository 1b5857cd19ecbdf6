/*
 * Records a voice message by holding the chat's record button, then checks the sent packet and its
 * playback. The Microphone shadow writes the VOICE bytes to the recorder's output file when
 * recording starts. The ShadowMediaPlayer hooks capture the app's player and report a 1000 ms
 * duration for any source. After an 1100 ms hold, the first packet must carry an audio body of
 * length 1 with an upload URL. Clicking the row must then start the captured player on a file in
 * the external cache whose bytes equal VOICE.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import unnamed.ChatTestSupport;
import unnamed.LocalConfig;
import unnamed.StubSession;

/** A voice held on the record button is uploaded to the stub, sent, and plays from the chat row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceMessageTest.Microphone.class)
public class VoiceMessageTest {

    /**
     * The bytes every recording in this test produces; the downloaded voice file must match them.
     */
    static final byte[] VOICE = "#!AMR\nvoice".getBytes(StandardCharsets.US_ASCII);

    /** The microphone: the recorder's output file gets the voice when recording starts. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            // Writing to the path the app set makes the recorded file non-empty; a failed write is
            // rethrown unchecked because start declares no checked exceptions.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(VOICE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    /**
     * Holds the most recent MediaPlayer the app created, as reported to the create listener.
     */
    private MediaPlayer player;

    @Test
    public void heldVoiceIsSentAndPlays() throws Exception {
        // External storage is marked mounted; the downloaded voice is later read from the external
        // cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // Every media source reports a 1000 ms duration, so the player has media info for the
        // downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChatTestSupport.registered();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMEConversationDetailController.class).putExtra("toJid", LISI);
        final IMEConversationDetailController chat = Robolectric.buildActivity(IMEConversationDetailController.class, intent).setup().get();
        // The input area is waited for before switching to voice input.
        StubSession.until(() -> chat.findViewById(R.id.change_input_mode) != null);

        // Switching the input mode must make the record button visible.
        chat.findViewById(R.id.change_input_mode).performClick();
        View record = chat.findViewById(R.id.record_btn);
        assertEquals(View.VISIBLE, record.getVisibility());
        int[] at = new int[2];
        // The button's screen position is read so the touch events, dispatched to the activity,
        // land one pixel inside it.
        record.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        // Both events go to the activity at the same point and share a down time, with a real 1100
        // ms sleep in between, forming one hold.
        chat.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        Thread.sleep(1100);
        chat.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));

        StubSession.until(() -> !packets().isEmpty());
        assertEquals(1, packets().get(0).getBodytype());
        PIMEMessage.BodyAUD voice = PIMEMessage.BodyAUD.parseFrom(packets().get(0).getBody());
        // An 1100 ms hold must yield a time length of 1.
        assertEquals(1, voice.getTimelength());
        assertTrue(voice.getFileurl().startsWith(LocalConfig.BASE_URL + "/s/"));

        final ListView list = (ListView) chat.findViewById(R.id.message_listview);
        StubSession.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Clicking the row content must start the captured player.
        row.findViewById(R.id.content).performClick();
        StubSession.until(() -> Shadows.shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        // The expected path is the chat's external cache dir, then voice, then LISI, then the
        // packet's srccts with .amr, for example <cache>/voice/<LISI>/<srccts>.amr.
        String downloaded = chat.getExternalCacheDir() + "/voice/" + LISI + "/" + packets().get(0).getSrccts() + ".amr";
        // The player's data source must be that downloaded file, and the file's bytes must be the
        // recorded VOICE.
        assertEquals(DataSource.toDataSource(downloaded), Shadows.shadowOf(player).getDataSource());
        assertArrayEquals(VOICE, Files.readAllBytes(Paths.get(downloaded)));
    }

    private List<PIMEMessage.Packet> packets() {
        return session.servers.state.packetsBetween(session.servers.state.account(ZHANGSAN),
                session.servers.state.account(LISI), 0, Long.MAX_VALUE);
    }
}
