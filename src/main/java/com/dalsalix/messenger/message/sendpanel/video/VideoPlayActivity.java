/*
 * Plays the video named by the intent's "url" extra. A value that is not http or https is played
 * as given. An http or https URL maps to <cache>/video/<fileName>/<timestamp>.mp4, which plays if
 * present; otherwise a background thread downloads it and a handler message re-runs playVideo,
 * which now finds the file. The download task reads the localPath and remoteUrl fields set just
 * before it starts. Leaving the foreground or tapping the placeholder view finishes the activity.
 */
package com.dalsalix.messenger.message.sendpanel.video;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.VideoView;

import com.dalsalix.messenger.ui.BaseAct;

import java.io.File;
import java.io.IOException;

import unnamed.FileUtils2;
import unnamed.HttpUtils;
import unnamed.ResourceIds;

/**
 * 视频播放页面
 *
 * @see VideoView
 */
public class VideoPlayActivity extends BaseAct {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.video_play);
        overridePendingTransition(0, 0);
        playVideo();
    }

    @Override
    protected void onPause() {
        // Finishing on pause means this screen is never resumed.
        finish();
        super.onPause();
    }

    private void playVideo() {
        String url = getIntent().getStringExtra("url");
        long timestamp = getIntent().getLongExtra("timestamp", 0);
        String fileName = getIntent().getStringExtra("fileName");
        String localPath = resolveLocalPath(url, timestamp, fileName);
        // Empty means a download was started or the path was rejected; in the download case,
        // playback starts later from the handler.
        if (TextUtils.isEmpty(localPath)) {
            return;
        }
        Uri path = Uri.parse(localPath);
        VideoView videoView = (VideoView) findViewById(ResourceIds.id.video_play);
        // A null media controller shows no playback controls.
        videoView.setMediaController(null);
        videoView.setVideoURI(path);
        videoView.start();
        videoView.requestFocus();
        findViewById(ResourceIds.id.placeholder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayActivity.this.finish();
            }
        });
    }

    private String resolveLocalPath(String url, long timestamp, String fileName) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            String localPath = "";
            String filename = String.valueOf(timestamp) + ".mp4";
            String videoDir = getApplicationContext().getExternalCacheDir() + "/video";
            String path = videoDir + "/" + fileName + "/" + filename;
            // The canonical-path check rejects a fileName, such as one with ".." segments, that
            // would resolve outside the video cache directory; nothing plays then.
            if (!isInsideFolder(new File(path), new File(videoDir))) {
                return null;
            }
            if (!FileUtils2.fileExists(path)) {
                // These fields pass the target file and source URL to downloadTask before its
                // thread starts.
                this.localPath = path;
                this.remoteUrl = url;
                new Thread(downloadTask).start();
                localPath = null;
            } else {
                localPath = path;
            }
            return localPath;
        }
        return url;
    }

    private static boolean isInsideFolder(File file, File folder) {
        try {
            // The trailing separator keeps a sibling such as /cache/video2/x.mp4 from passing as
            // inside /cache/video.
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Created with the activity on the main thread; message 100 signals a finished download, and
     * replaying reaches the existing-file branch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100 : {
                    playVideo();
                    break;
                }
            }
        }
    };
    Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            // A null result ends the task, so nothing plays and no retry is made.
            byte[] bytes = HttpUtils.fetchBytes(remoteUrl);
            if (bytes == null) {
                return;
            }
            File file = new File(localPath);
            if (file.exists()) {
                // Any existing file at the path is deleted before the downloaded bytes are
                // written.
                file.delete();
            }
            try {
                FileUtils2.createFileWithBytes(localPath, bytes);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Message msg = new Message();
            msg.what = 100;
            handler.sendMessage(msg);
        }
    };
    private String localPath;
    private String remoteUrl;
}
