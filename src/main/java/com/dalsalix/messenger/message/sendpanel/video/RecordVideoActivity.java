/*
 * Shows a camera preview and records a short MP4 clip while the record button is held, then posts
 * the file path as a VideoMessage and closes. Creating the preview surface opens the camera. A
 * button press unlocks the camera and starts a MediaRecorder on it, and the button's ticks advance
 * the progress bar, whose end listener stops recording at the time limit. Release, short-press and
 * cancel routes all go through releaseRecorder. onPause and finish both free the recorder and the
 * camera, and onPause also finishes, so leaving the foreground closes the screen.
 */
package com.dalsalix.messenger.message.sendpanel.video;
import unnamed.ClientSession;

import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsalix.messenger.ui.BaseAct;

import java.io.File;
import java.io.IOException;

import unnamed.AppState;
import unnamed.ResourceIds;
import unnamed.ViewUtils;

public class RecordVideoActivity extends BaseAct {

    private SurfaceView previewSurface;
    private MediaRecorder mediaRecorder;
    private BothWayProgressBar progressBar;
    private RecordVideoButton recordButton;
    private TextView cancelText;
    private TextView cancelUpText;
    private Camera camera;

    /**
     * Set by startRecording to the output file and reset to null if recording setup fails, so the
     * send paths skip posting when no file was started.
     */
    private String videoPath;
    /**
     * Index passed to Camera.open, toggled between 0 and 1; it also selects the recorder
     * orientation hint, 270 for 1 and 90 otherwise.
     */
    private int cameraId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.record_video);

        progressBar = (BothWayProgressBar) findViewById(ResourceIds.id.record_progressbar);
        recordButton = (RecordVideoButton) findViewById(ResourceIds.id.record_button);
        cancelUpText = (TextView) findViewById(ResourceIds.id.record_cancel_up);
        cancelText = (TextView) findViewById(ResourceIds.id.record_cancel);
        previewSurface = (SurfaceView) findViewById(ResourceIds.id.record_preview);
        // 我们将预览尺寸的更新放在surfaceview的生命周期事件中
        progressBar.setVisibility(View.INVISIBLE);
        // The camera is not opened here; the surface callback registered in setupListeners opens
        // it once the preview surface exists.
        setupListeners();
    }

    /**
     * Opens camera cameraId, applies the computed preview size only if the device lists it, and
     * rotates the preview 90 degrees; callers attach the preview display and start it.
     */
    private void openCamera() {
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        Point point = computePreviewSize(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
        setSupportedPreviewSize(parameters, point);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);
    }

    /** Sets the computed preview size only where the camera supports it; else its default stays. */
    private static void setSupportedPreviewSize(Camera.Parameters parameters, Point point) {
        // Both width and height must match exactly; no nearest size is chosen.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == point.x && size.height == point.y) {
                parameters.setPreviewSize(point.x, point.y);
                return;
            }
        }
    }

    private void setupListeners() {

        // With one camera or none, the click does nothing; otherwise the current camera is stopped
        // and released before the other index is opened and configured like openCamera.
        findViewById(ResourceIds.id.record_switch_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Camera.getNumberOfCameras() <= 1) {
                    return;
                }
                if (cameraId == 1) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    camera = Camera.open(0);
                    try {
                        Camera.Parameters parameters = camera.getParameters();
                        Point point = computePreviewSize(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
                        setSupportedPreviewSize(parameters, point);
                        camera.setParameters(parameters);
                        camera.setDisplayOrientation(90);
                        camera.setPreviewDisplay(previewSurface.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    camera.startPreview();
                    // cameraId changes only after the new preview starts, so the next
                    // startRecording uses the matching orientation hint.
                    cameraId = 0;
                } else {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    camera = Camera.open(1);
                    try {
                        Camera.Parameters parameters = camera.getParameters();
                        Point point = computePreviewSize(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
                        setSupportedPreviewSize(parameters, point);
                        camera.setParameters(parameters);
                        camera.setDisplayOrientation(90);
                        camera.setPreviewDisplay(previewSurface.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    camera.startPreview();
                    cameraId = 1;
                }
            }
        });
        findViewById(ResourceIds.id.record_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordVideoActivity.this.finish();
            }
        });
        // The camera is opened each time the surface is created; surfaceDestroyed does nothing,
        // and release happens in onPause and finish.
        previewSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    openCamera();
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        // Runs when the bar's edges meet, after about the button's maximum duration. It stops the
        // recorder and the button's tick thread, posts the clip if one was started, and closes.
        progressBar.setOnProgressEndListener(new BothWayProgressBar.OnProgressEndListener() {
            @Override
            public void onProgressEnd() {
                releaseRecorder();
                recordButton.stopRunning();
                if (videoPath != null) {
                    // Hands the recorded file path to the session handle's post.
                    AppState.getSessionHandle().post(new VideoMessage(videoPath));
                }
                RecordVideoActivity.this.finish();
            }
        });

        recordButton.setOnPressListener(new RecordVideoButton.OnPressListener() {
            @Override
            public void onShortPress() {
                progressBar.setVisibility(View.INVISIBLE);
                ViewUtils.setInvisible(cancelText);
                ViewUtils.setInvisible(cancelUpText);
                releaseRecorder();
                Toast.makeText(getApplicationContext(), "录制时间太短", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPressDown() {
                // Shows cancelUpText and the progress bar before recording starts, so the UI
                // updates even if recorder setup fails.
                ViewUtils.setVisible(cancelUpText);
                ViewUtils.setInvisible(cancelText);
                progressBar.setVisibility(View.VISIBLE);
                startRecording();
            }

            @Override
            public void onTick(int length) {
                // length is the button's tick count, and each tick moves both bar edges one pixel
                // inward.
                progressBar.setProgress(length);
            }

            @Override
            public void onRelease(long pressTime) {
                // Normal release within the duration limits: stop, post the file if one was
                // started, and close.
                releaseRecorder();
                if (videoPath != null) {
                    AppState.getSessionHandle().post(new VideoMessage(videoPath));
                }
                finish();
            }

            @Override
            public void onUnSend() {
                progressBar.setVisibility(View.INVISIBLE);
                ViewUtils.setInvisible(cancelText);
                ViewUtils.setInvisible(cancelUpText);
                // Reached by dragging up before release or by a cancelled touch; nothing is posted
                // and the activity stays open.
                releaseRecorder();
                Log.e("test", "onUnSend");
            }

            @Override
            public void onDragBack() {
                ViewUtils.setVisible(cancelUpText);
                ViewUtils.setInvisible(cancelText);
            }

            @Override
            public void onDragUp() {
                ViewUtils.setVisible(cancelText);
                ViewUtils.setInvisible(cancelUpText);
            }
        });
    }


    @Override
    protected void onPause() {
        // finish calls releaseResources again, which does nothing then because both fields are
        // already null.
        super.onPause();
        releaseResources();
        finish();
    }

    /**
     * The file goes to <external cache>/video/<user jid>/<current millis>.mp4, with the
     * directories created on first use.
     */
    private void startRecording() {
        try {
            String fileName = String.valueOf(System.currentTimeMillis()) + ".mp4";
            String basePath = getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/video/" + ClientSession.rootNode.currentUser.userBuilder.getJid();
            File parent = new File(basePath);
            if (!parent.exists()) {
                parent.mkdirs();
            }
            videoPath = new File(parent, fileName).getAbsolutePath();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.reset();
            // MediaRecorder can only drive a camera that the app has unlocked; releaseResources
            // locks it again before releasing.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            if (cameraId == 1) {
                mediaRecorder.setOrientationHint(270);
            } else {
                mediaRecorder.setOrientationHint(90);
            }
            // MediaRecorder needs the sources set before setOutputFormat, and the size, bit rate,
            // encoders and output file after it, with prepare last before start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // set video quality like 480P：
            CamcorderProfile mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            mediaRecorder.setVideoSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);
            mediaRecorder.setVideoEncodingBitRate(712 * 1024);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 8000 ms is the same limit as the button's maxDuration.
            mediaRecorder.setMaxDuration(8000);
            mediaRecorder.setOutputFile(videoPath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            // Any setup failure frees the recorder and clears videoPath so no message is posted.
            e.printStackTrace();
            releaseRecorder();
            videoPath = null;
        }
    }

    /**
     * Frees both the recorder and the camera; the outer catch lets finish continue even if a
     * camera call throws.
     */
    private void releaseResources() {
        try {
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.setOnErrorListener(null);
                    mediaRecorder.setOnInfoListener(null);
                    mediaRecorder.setPreviewDisplay(null);
                    // stop throws if no valid data was recorded; it is swallowed so release still
                    // runs.
                    mediaRecorder.stop();
                } catch (Exception e) {
                    // swallow
                }

                mediaRecorder.release();
                mediaRecorder = null;
            }

            if (camera != null) {
                // Takes the camera back from the recorder before stopping the preview and
                // releasing it.
                camera.lock();
                // 停止预览
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Frees only the recorder; the camera and its preview stay up so another recording can start.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            // 停止录制
            try {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                mediaRecorder.stop();
            } catch (Exception e) {
                // do nothing
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    public void finish() {
        releaseResources();
        super.finish();
    }

    /**
     * 根据当前摄像头所支持的预览尺寸来计算我们需要的尺寸
     *
     * @param defaultWidth  预览默认宽度
     * @param defaultHeight 预览默认高度
     * @return 经过计算后得到的合适的宽高比（根据预览默认比例而定）
     */
    private Point computePreviewSize(int defaultWidth, int defaultHeight) {
        Point point = new Point();

        int screenWidth = ViewUtils.getScreenWidth(this);
        int screenHeight = ViewUtils.getScreenHeight(this);

        point.x = defaultWidth;
        point.y = defaultHeight;

        double dPreviewScale = defaultWidth / (double) defaultHeight;
        double dScale = screenWidth / (double) screenHeight;

        // 预览比例与屏幕比例一致（横竖皆可）时直接使用默认尺寸
        if (dPreviewScale == dScale || dPreviewScale == screenHeight / (double) screenWidth) {
            return point;
        }

        // Example: default 1280x960 on a 1080x2160 screen gives dScale 0.5, with no ratio match;
        // width is larger and 1280*0.5 = 640 is not above 960, so the result is 1280x640. The
        // ratio checks above use exact double equality.
        if (defaultHeight > defaultWidth) {
            point.y = defaultHeight;
            point.x = (int) (defaultHeight * dScale);
        } else {
            if (defaultWidth * dScale > defaultHeight) {
                point.x = (int) (defaultHeight / dScale);
                point.y = defaultHeight;
            } else {
                point.x = defaultWidth;
                point.y = (int) (defaultWidth * dScale);
            }
        }

        return point;
    }

}
