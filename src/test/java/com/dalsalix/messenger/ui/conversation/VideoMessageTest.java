/*
 * Records a video through the chat's video plugin under Robolectric and follows it through upload,
 * send and playback. The Camcorder shadow replaces MediaRecorder and writes the CLIP bytes to the
 * recorder's output path when recording starts, so the uploaded file has known contents. The test
 * registers a back-facing camera and a 480p camcorder profile, opens the record screen from the
 * started intent, fires the preview surface's callbacks, and holds the record button for 1700 ms.
 * It then checks the sent packet's video body, clicks the chat row, and waits for the player to
 * start before comparing the downloaded file with CLIP.
 */
package com.dalsalix.messenger.ui.conversation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatTestSupport.LISI;
import static unnamed.ChatTestSupport.ZHANGSAN;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.sendpanel.plugins.RecordVideoPluginInteractFragment;
import com.dalsalix.messenger.message.sendpanel.video.RecordVideoActivity;
import com.dalsalix.messenger.message.sendpanel.video.VideoPlayActivity;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import unnamed.ChatTestSupport;
import unnamed.LocalConfig;
import unnamed.StubSession;

/** A clip held on the record screen is uploaded to the stub's cloud store, sent, and plays from the chat row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoMessageTest.Camcorder.class)
public class VideoMessageTest {

    /**
     * The bytes every recording in this test produces; the downloaded copy is compared with them
     * at the end.
     */
    static final byte[] CLIP = "ftypmp42 clip".getBytes(StandardCharsets.US_ASCII);

    /** Camera and microphone: the recorder's output file gets the clip when recording starts. */
    @Implements(MediaRecorder.class)
    public static class Camcorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // The base shadow's start runs first so the recorder state it tracks still advances.
            super.start();
            // getOutputPath is the path the app set on the recorder, so writing there gives the
            // app a non-empty file to upload. A failed write is rethrown unchecked because start
            // declares no checked exceptions.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(CLIP);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Rule
    public StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    @Test
    public void heldClipIsSentAndPlays() throws Exception {
        // Camera id 0 is registered as back-facing, and a QUALITY_480P profile with MPEG_4 output,
        // H264 video and AAC audio is added for camera 0, so the record screen finds both a camera
        // and a profile.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                8, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                712 * 1024, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        ChatTestSupport.registered();
        final IMEConversationDetailController chat = ChatTestSupport.openChat(LISI);
        ChatTestSupport.pressPlugin(chat, RecordVideoPluginInteractFragment.class);
        Intent recordIntent = shadowOf(chat).getNextStartedActivity();
        assertEquals(RecordVideoActivity.class.getName(), recordIntent.getComponent().getClassName());
        RecordVideoActivity recorder = Robolectric.buildActivity(RecordVideoActivity.class, recordIntent).setup().get();
        SurfaceView preview = (SurfaceView) recorder.findViewById(R.id.record_preview);
        // Each callback registered on the fake holder is fired by hand, so the record screen sees
        // its preview surface as created before the button is pressed.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        View button = recorder.findViewById(R.id.record_button);
        long down = SystemClock.uptimeMillis();
        // A down event, a real 1700 ms sleep, and an up event with the same down time form one
        // press-and-hold. The sleep lets wall-clock time pass for any code that measures the hold.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1700);
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 1700, MotionEvent.ACTION_UP, 10, 10, 0));

        StubSession.until(() -> !packets().isEmpty());
        // The first packet must carry body type 7 and a video body whose URL is on
        // LocalConfig.BASE_URL under /s/.
        assertEquals(7, packets().get(0).getBodytype());
        PIMEMessage.BodyVIDEO clip = PIMEMessage.BodyVIDEO.parseFrom(packets().get(0).getBody());
        assertTrue(clip.getVideourl().startsWith(LocalConfig.BASE_URL + "/s/"));

        final ListView list = (ListView) chat.findViewById(R.id.message_listview);
        StubSession.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Clicking the row's image view must start VideoPlayActivity.
        row.findViewById(R.id.image).performClick();
        Intent play = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());

        final VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        final ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_play));
        // The wait ends once the shadow VideoView reports START.
        StubSession.until(() -> video.getCurrentVideoState() == ShadowVideoView.START);
        // The expected path is the player's external cache dir, then video, then the peer LISI,
        // then the packet's srccts with .mp4, for example <cache>/video/<LISI>/<srccts>.mp4.
        String downloaded = player.getExternalCacheDir() + "/video/" + LISI + "/" + packets().get(0).getSrccts() + ".mp4";
        assertArrayEquals(CLIP, Files.readAllBytes(Paths.get(downloaded)));
    }

    /**
     * Same query as in the other chat tests: every stored packet from ZHANGSAN to LISI over the
     * whole time range.
     */
    private List<PIMEMessage.Packet> packets() {
        return session.servers.state.packetsBetween(session.servers.state.account(ZHANGSAN),
                session.servers.state.account(LISI), 0, Long.MAX_VALUE);
    }
}
