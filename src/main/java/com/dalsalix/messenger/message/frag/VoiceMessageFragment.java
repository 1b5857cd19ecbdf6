/*
 * Records, sends, downloads and plays voice chat messages, and renders their list rows. Touch
 * events forwarded to intercept drive a press-to-record flow. A press on the record button starts
 * the recorder and a one-second countdown; releasing above the button cancels, and releasing on it
 * stops. A task posted for 61 seconds stops an over-long recording, and onRecordFinished then
 * passes the file to sendVoiceMessage. Tapping a row toggles playback: remote audio is first
 * downloaded on a background thread, and the handler restarts playback once the file exists. While
 * playing, the proximity sensor switches between loudspeaker and earpiece, and playingRowId ties
 * the animated play icon to the row being played.
 */
package com.dalsalix.messenger.message.frag;
import unnamed.ClientSession;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.views.ScreenDimmer;
import com.dalsalix.messenger.widget.PullRefreshListView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import unnamed.AudioRecorder;
import unnamed.ChatDatabase;
import unnamed.ChatMessage;
import unnamed.AppState;
import unnamed.DialogHelper;
import unnamed.Events;
import unnamed.FileUtils2;
import unnamed.HttpUtils;
import unnamed.MediaAudioRecorder;
import unnamed.MessagePacketDatabase;
import unnamed.MotionEventFilter;
import unnamed.R;

public class VoiceMessageFragment extends MessageFragment implements MotionEventFilter,
        MediaAudioRecorder.RecordListener, SensorEventListener, MessageRenderer {
    private static final String DIRECTORY = "/voice/";

    private static final int TIMER_PERIOD_PER_MILLISECOND = 1000;

    private static final int TIMER_COUNT = 60;

    /**
     * Handler message code for countdown redraws; PLAY_MESSAGE_ID marks a finished download.
     */
    private final int timerMessageId = 101;

    private static final int PLAY_MESSAGE_ID = 100;

    private static final int RECORD_MAX_SECONDS = 60;

    /**
     * localPath and remoteUrl are written together under the fragment's lock by resolveVoicePath
     * and read together by downloadTask, so one request's URL is never paired with another's path.
     */
    private String localPath;

    private String remoteUrl;

    private static final int RECORD_STATE_READY = 1;

    private static final int RECORD_STATE_PRESSED = 2;

    private static final String AMR = "audio/amr";

    // 是否处于录制状态
    private boolean recording;

    // stops recording when the time limit is reached
    private Runnable stopRecordingTask;

    Runnable timerTask;

    // 已录制声音长度
    private int recordSeconds;

    private AudioRecorder recorder;

    /**
     * READY until a press starts recording, then PRESSED until release, pause or the time-limit
     * task resets it.
     */
    private int recordState = RECORD_STATE_READY;

    private AudioManager.OnAudioFocusChangeListener focusListener;

    private AudioManager audioManager;

    private ScreenDimmer speakerController;

    private MediaPlayer mediaPlayer;

    private SensorManager sensorManager;

    private Sensor proximitySensor;

    // the chat currentPacket to be playing or have played.
    private long playingRowId = -1;

    private TextView timeView;

    /**
     * Set only by stopRecordingTask when the time limit ends a recording, and cleared by
     * onRecordFinished after it shows the too-long notice.
     */
    private boolean readyForRecord = false;

    /**
     * Music volume saved when switching to the earpiece; -1 means there is nothing to restore.
     */
    private int savedVolume = -1;

    /**
     * Chat id set through setVoiceSource; sendVoiceMessage copies it into each outgoing content.
     */
    private String targetId;

    // recording done handler
    private void sendVoiceMessage(HashMap<String, String> results) {
        // results carries "duration" in whole seconds and "file_path"; rendering runs on a new
        // thread, off the caller's thread.
        MessageContent content = new MessageContent();
        content.localPath = targetId;
        content.contentType = AMR;
        content.payload = results;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageFragmentRegistry.renderMessage(content);
            }
        }).start();
    }

    /**
     * Stores the chat id that sendVoiceMessage later puts into each outgoing message's content.
     */
    public void setVoiceSource(String jid, boolean showProfile) {
        targetId = jid;
    }

    @Override
    public String getType() {
        return AMR;
    }

    // handles playback after a download and timer updates.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // PLAY_MESSAGE_ID retries playback of currentPacket now that the download has written
            // its file; it is skipped once the fragment is detached.
            switch (msg.what) {
                case PLAY_MESSAGE_ID:
                    if (getActivity() != null) {
                        togglePlayback(currentPacket);
                    }
                    break;
                case timerMessageId:
                    updateTimerText();
                    break;

            }
        }
    };

    private void updateTimerText() {
        // Shows the seconds left, zero-padded to two digits: after 53 ticks timerCount is 7 and
        // the text uses "07".
        int timerCount = TIMER_COUNT - recordSeconds;
        String countFormat;
        if (timerCount < 10) {
            countFormat = "0" + timerCount;
        } else {
            countFormat = timerCount + "";
        }
        String timerInfo = getString(R.string.voice_timer_limit, countFormat);
        SpannableString builder = new SpannableString(timerInfo);
        // The span enlarges the countFormat.length() characters just before timerInfo's last
        // character, so it lands on the number only when the formatted string ends with exactly
        // one character after it.
        builder.setSpan(new AbsoluteSizeSpan(30, true), timerInfo.length() - 1
                - countFormat.length(), timerInfo.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeView.setText(builder);
    }

    /**
     * Runs on a background thread. An existing file is deleted before rewriting, and
     * PLAY_MESSAGE_ID is posted only when the write succeeded.
     */
    Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            final String url;
            final String path;
            // Takes both fields under the same lock resolveVoicePath writes them with, so they are
            // read as one pair.
            synchronized (VoiceMessageFragment.this) {
                url = remoteUrl;
                path = localPath;
            }
            byte[] bytes = HttpUtils.fetchBytes(url);
            // A failed fetch ends quietly, and no playback is triggered.
            if (bytes == null) {
                return;
            }
            final File file = new File(path);
            // Removes any file already at this path before createFileWithBytes writes the new
            // bytes.
            if (file.exists()) {
                file.delete();
            }
            try {
                FileUtils2.createFileWithBytes(path, bytes);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Posted to the handler so playback restarts on the handler's thread, not on this
            // background thread.
            Message message = new Message();
            message.what = PLAY_MESSAGE_ID;
            handler.sendMessage(message);
        }
    };

    private ChatMessage currentPacket;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One recorder and one player per fragment instance, reused for every recording and
        // playback.
        recorder = new MediaAudioRecorder();
        mediaPlayer = new MediaPlayer();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up once the fragment has an activity; onResume and onPause rely on these for the
        // proximity sensor.
        audioManager = (AudioManager) getActivity().getSystemService(
                Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        proximitySensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    public void onResume() {
        sensorManager.registerListener(this, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        // Registers this fragment so that onRecordFinished and onRecordCancelled receive the
        // recorder's outcomes.
        recorder.setListener(this);
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The dimmer lives from attach to detach; other code checks speakerController for null
        // because onDetach clears it.
        speakerController = new ScreenDimmer(activity);
    }

    @Override
    public void onDetach() {
        speakerController.release();
        speakerController = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Leaving the screen stops playback, restores the loudspeaker and any saved volume, and
        // clears the row's animation.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            try {
                setSpeakerMode(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            resetPlayingIcon(playingRowId);
        }

        recordSeconds = 0;
        // A recording still in progress is cancelled rather than sent, and the time-limit task is
        // dropped so it cannot fire later.
        if (recordState == RECORD_STATE_PRESSED && recording) {
            handler.removeCallbacks(stopRecordingTask);
            recorder.setMode(1);
            recorder.cancel();
            recordState = RECORD_STATE_READY;
        }
        if (timeView != null) {
            timeView.setText("");
        }
        handler.removeCallbacks(timerTask);
        sensorManager.unregisterListener(this, proximitySensor);

        // Puts the record button and popup back to their idle look; if the activity lacks these
        // views, the exception is only logged.
        try {
            View recordButton = getActivity().findViewById(R.id.record_btn);
            TextView tipsView = (TextView) recordButton.findViewById(R.id.tips);
            View recordPopup = getActivity().findViewById(R.id.record_popup);
            View recordVolume = getActivity().findViewById(R.id.record_volume);

            recordButton.setBackgroundResource(R.drawable.btn_talk_normal);
            recordPopup.setVisibility(View.GONE);
            tipsView.setText(R.string.voice_record_btn);
            recordVolume.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.content) {
            // Plays only when the list slot holds a MessageListFragment, since the icon helpers
            // search that list; currentPacket is kept so that a download finishing later can
            // replay it.
            if (getFragmentManager().findFragmentById(R.id.list) instanceof MessageListFragment) {
                currentPacket = (ChatMessage) view.getTag(R.id.packet);
                togglePlayback((ChatMessage) view.getTag(R.id.packet));
            }
        }
    }

    /**
     * Toggle rule: tapping the row that is playing stops it; tapping another row stops the current
     * clip and starts the new one. playingRowId is matched against packet.status.
     */
    private void togglePlayback(ChatMessage packet) {
        if (packet == null) {
            return;
        }
        // Playback requires external storage because downloaded voice files are cached there.
        if (!FileUtils2.isExternalStorageMounted()) {
            ToastAlone.showToast(getActivity(), R.string.voice_no_sdcard, Toast.LENGTH_SHORT);
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                setSpeakerMode(true);
                if (playingRowId == packet.status) {
                    resetPlayingIcon(playingRowId);
                    return;
                } else {
                    resetPlayingIcon(playingRowId);
                }
            }
            startPlayback(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startPlayback(final ChatMessage packet) throws IOException {
        // Audio focus calls are skipped at API level 7 and below.
        if (Build.VERSION.SDK_INT > 7) {
            // 请求音频焦点
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        // The URL may be remote or local. resolveVoicePath returns null while a download is
        // pending, so nothing plays until downloadTask posts PLAY_MESSAGE_ID and togglePlayback
        // runs again.
        String packetFile = packet.getAudBody().getFileurl();

        // 设置播放的数据源：如果语音文件已经下载到SD卡上了，则使用本地路径，否则先开始下载
        String videoPath = resolveVoicePath(packetFile, packet.packetBuilder.getSrccts(),
                packet.chatId);
        // An empty path, meaning a download has started, leaves the player untouched.
        if (!TextUtils.isEmpty(videoPath)) {
            // reset clears the previous source so the shared player accepts a new setDataSource;
            // prepare here is synchronous.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // An unread voice is marked read on a background thread; the in-memory state
                    // and a UserChangedEvent for the chat follow only when the database reports
                    // done.
                    if (packet.readState == ChatMessage.VoiceReadState.IMEMessageVoicePacketUnRead) { // 把未读更新为已读消息。
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MessagePacketDatabase.DoneListener listener = new MessagePacketDatabase.DoneListener() {
                                    @Override
                                    public void onDone() {
                                        packet.readState = ChatMessage.VoiceReadState.IMEMessageVoicePacketRead;
                                        Events.UserChangedEvent event = new Events.UserChangedEvent();
                                        event.jid = packet.chatId;
                                        AppState.getSessionHandle().post(event);
                                    }
                                };
                                ChatDatabase.messagePacketDao.markVoiceRead(packet.status, listener);
                            }
                        }).start();
                    }
                    // showPlayingIcon also records this row in playingRowId.
                    showPlayingIcon(packet.status);
                }

            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the icon is reset, the row is forgotten and audio focus is
                    // given back.
                    resetPlayingIcon(packet.status);
                    playingRowId = -1;
                    releaseAudioFocus();
                }
            });

        }

    }

    /**
     * A remote URL maps to <external cache>/voice/<chatId>/<packetId>.amr, so packetId 12345 in
     * chat "abc" gives .../voice/abc/12345.amr. If that file is missing, a download starts and
     * null is returned. Any other string is used unchanged as a local path.
     */
    private String resolveVoicePath(String fileUrl, long packetId, String chatId) {
        String path = fileUrl;
        if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
            String fileName = packetId + ".amr";
            String fileDirPath = getActivity().getApplicationContext().getExternalCacheDir()
                    + "/voice/" + chatId + "/";
            String filePath = fileDirPath + fileName;
            if (!FileUtils2.fileExists(filePath)) {
                // Locks on the fragment itself, matching the read in downloadTask.
                synchronized (this) {
                    localPath = filePath;
                    remoteUrl = fileUrl;
                }
                new Thread(downloadTask).start();
                return null;
            }
            return filePath;
        }
        return path;
    }

    private void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT > 7) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    @Override
    public View createView(ChatMessage packet, int direction) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Returns null for any direction other than 1 or 2.
        View view = null;
        // 1: received (left), 2: sent (right)
        if (direction == 1) {
            view = inflater.inflate(R.layout.chat_message_voice_left, null);
        } else if (direction == 2) {
            view = inflater.inflate(R.layout.chat_message_voice_right, null);
        }
        return view;
    }

    /**
     * Width grows with log10(seconds + 1), from the min-width dimension at 1 second to two thirds
     * of the screen width at 60. With minWidth 100 on a 1080-pixel screen, scale is 620 / (log10
     * 61 − log10 2) ≈ 417.8, so 10 seconds gives about 100 + 417.8 × 0.740 ≈ 409 pixels. Durations
     * over 60 seconds go beyond two thirds.
     */
    private double getBubbleWidth(int timelength) {
        int minWidth = getResources().getDimensionPixelSize(R.dimen.voice_message_min_width);
        int maxWidth = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        int limitMax = 60;
        int limitMin = 1;
        double scale = (maxWidth - minWidth) / (logScale(limitMax) - logScale(limitMin));
        return minWidth + scale * (logScale(timelength) - logScale(limitMin));
    }

    private double logScale(int number) {
        return Math.log10(number + 1);
    }

    @Override
    public void bindView(View view, final ChatMessage packet, int direction) {
        super.bindPeerInfo(view, packet, direction);
        // A rebound row for the playing packet restarts its animation after 300 ms through
        // showPlayingIcon's scan of the list; any other row has a running animation stopped.
        if (playingRowId == packet.status) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPlayingIcon(packet.status);
                }
            }, 300);
        } else {
            resetPlayingIcon(packet.status);
            // 播放录制声音动画设置
            ImageView voiceIcon = (ImageView) view.findViewById(R.id.voice_play);
            if (voiceIcon != null) {
                Drawable drawable = voiceIcon.getDrawable().getCurrent();
                if (drawable != null && drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).stop();
                    voiceIcon.setImageLevel(0);
                }

            }
        }

        TextView timerView = (TextView) view.findViewById(R.id.extra);
        ImageView unreadVoiceIcon = (ImageView) view.findViewById(R.id.image_ic_unread);
        // The duration is shown as seconds followed by a double quote, e.g. 12 becomes 12".
        String timelengthStr = String.valueOf(packet.getAudBody().getTimelength());
        timerView.setText(timelengthStr + "\"");

        // Received rows (direction 1) show the unread marker. Sent rows show the sending or
        // failure tip by sendState; any other state leaves the tips as they were.
        if (direction == 1) {
            if (packet.readState == ChatMessage.VoiceReadState.IMEMessageVoicePacketUnRead) {
                unreadVoiceIcon.setVisibility(View.VISIBLE);
            } else {
                unreadVoiceIcon.setVisibility(View.GONE);
            }
        } else {
            if (packet.sendState == ChatMessage.SendState.IMEMessagePacketNormal) {
                view.findViewById(R.id.sending_message_tips).setVisibility(View.GONE);
                view.findViewById(R.id.send_message_fail_tips).setVisibility(View.GONE);

            } else if (packet.sendState == ChatMessage.SendState.IMEMessagePacketSending) {
                view.findViewById(R.id.sending_message_tips).setVisibility(View.VISIBLE);
                view.findViewById(R.id.send_message_fail_tips).setVisibility(View.GONE);

            } else if (packet.sendState == ChatMessage.SendState.IMEMessagePacketFailed) {
                view.findViewById(R.id.sending_message_tips).setVisibility(View.GONE);
                view.findViewById(R.id.send_message_fail_tips).setVisibility(View.VISIBLE);

            }
        }

        // Falls back to 1 second when the duration text is empty or not an integer.
        int timelength = 1; // value means voice timelength
        if (!TextUtils.isEmpty(timelengthStr)) {
            try {
                timelength = Integer.parseInt(timelengthStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        View content = view.findViewById(R.id.content);
        content.getLayoutParams().width = (int) getBubbleWidth(timelength);
        // onClick reads this tag to know which message to play.
        content.setTag(R.id.packet, packet);
        content.setOnClickListener(this);
        content.setOnLongClickListener(this);
    }

    /**
     * Scans children 1 to getChildCount() − 2, skipping the first and last child, so with 8
     * children it checks indexes 1 through 6. Each scanned child must carry a Long under
     * R.id.row_id. Only the first row matching rowId is touched.
     */
    private void resetPlayingIcon(long rowId) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.list);
        if (fragment instanceof MessageListFragment) {
            MessageListFragment listFragment = (MessageListFragment) fragment;
            PullRefreshListView listView = listFragment.getListView();
            // header view may includes
            int visibleCount = listView.getChildCount() - 1;
            for (int i = 1; i < visibleCount; ++i) {
                View child = listView.getChildAt(i);
                long packetId = (Long) child.getTag(R.id.row_id);
                if (rowId == packetId) {// the playing icon with start
                    // animation
                    ImageView voiceIcon = (ImageView) child.findViewById(R.id.voice_play);
                    if (voiceIcon == null) {
                        return;
                    }
                    Drawable drawable = voiceIcon.getDrawable().getCurrent();
                    if (drawable != null && drawable instanceof AnimationDrawable) {
                        ((AnimationDrawable) drawable).stop();
                        voiceIcon.setImageLevel(0);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Records rowId before searching, so the row is remembered even while scrolled out of view and
     * bindView can restart its animation later. Scans the same child range as resetPlayingIcon and
     * expects the icon's current drawable to be an AnimationDrawable once level 1 is set.
     */
    private void showPlayingIcon(long rowId) {
        this.playingRowId = rowId;
        Fragment fragment = getFragmentManager().findFragmentById(R.id.list);
        if (fragment instanceof MessageListFragment) {
            MessageListFragment listFragment = (MessageListFragment) fragment;
            PullRefreshListView listView = listFragment.getListView();
            // header view may includes
            int visibleCount = listView.getChildCount() - 1;
            for (int i = 1; i < visibleCount; ++i) {
                View child = listView.getChildAt(i);
                long packetId = (Long) child.getTag(R.id.row_id);
                if (rowId == packetId) {
                    ImageView voiceIcon = (ImageView) child.findViewById(R.id.voice_play);
                    if (voiceIcon != null) {
                        voiceIcon.setImageLevel(1);
                        AnimationDrawable drawable = (AnimationDrawable) voiceIcon.getDrawable()
                                .getCurrent();
                        drawable.start();
                    }
                    return;
                }
            }
        }
    }

    /**
     * true restores loudspeaker output and any saved volume. false saves the music volume, turns
     * the speakerphone off and switches to call mode so sound goes to the earpiece, rewinding a
     * playing clip and dimming the screen.
     */
    private void setSpeakerMode(boolean speaker) throws IOException {
        if (speaker) {
            if (savedVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                savedVolume = -1;
            }
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (mediaPlayer.isPlaying()) {
                Toast tost = Toast.makeText(getActivity(), R.string.voice_speakerphone_on,
                        Toast.LENGTH_SHORT);
                tost.setGravity(Gravity.TOP, 0, 0);
                tost.show();
            }
            if (speakerController != null) {
                speakerController.hide();
            }
        } else {
            // Saved so that setSpeakerMode(true) can put the volume back, after which savedVolume
            // returns to -1.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(0);
            }
            if (speakerController != null) {
                speakerController.showDim();
            }

        }
    }

    /**
     * A recording starts only on a press below and right of the button's top-left screen corner.
     * The button's top edge then separates cancel from send: releasing above it cancels, releasing
     * at or below it stops. Returns false only when external storage is missing; every other path
     * returns true.
     */
    @Override
    public boolean intercept(MotionEvent event) {
        View recordButton = getActivity().findViewById(R.id.record_btn);
        TextView tipsView = (TextView) recordButton.findViewById(R.id.tips);
        final View recordPopup = getActivity().findViewById(R.id.record_popup);

        final View recordVolume = getActivity().findViewById(R.id.record_volume);
        TextView promptTips = (TextView) getActivity().findViewById(R.id.prompt_tips);
        timeView = (TextView) getActivity().findViewById(R.id.tv_time_volume);

        int x[] = new int[2];
        // Filled with the button's screen position: index 0 is its left edge, index 1 its top.
        recordButton.getLocationOnScreen(x);
        int locationFixedX = x[0];
        int locationFixedY = x[1];
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && recordState == RECORD_STATE_READY) {
            if (event.getRawX() > locationFixedX && event.getRawY() > locationFixedY) {
                recordButton.setBackgroundResource(R.drawable.btn_talk_pressed);
                tipsView.setText(R.string.voice_record_btn_cancel);
                recordState = RECORD_STATE_PRESSED;
                if (!FileUtils2.isExternalStorageMounted()) {
                    ToastAlone.showToast(getActivity(), R.string.voice_no_sdcard,
                            Toast.LENGTH_SHORT);
                    return false;
                }
                // Any playback is stopped, the loudspeaker restored and its icon reset before
                // recording begins.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    try {
                        setSpeakerMode(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    resetPlayingIcon(playingRowId);
                }
                recordPopup.setVisibility(View.VISIBLE);
                recordVolume.setVisibility(View.VISIBLE);
                // The limit task fires at (60 + 1) × 1000 = 61 000 ms after the press.
                handler.postDelayed(stopRecordingTask, (RECORD_MAX_SECONDS + 1) * 1000);
                // Recordings are written under <external cache>/voice/<current user's jid>.
                recorder.setDirectory(getActivity().getApplicationContext().getExternalCacheDir()
                        .getAbsolutePath()
                        + DIRECTORY + ClientSession.rootNode.currentUser.userBuilder.getJid());
                recorder.start();
                // 2: recording mode
                recorder.setMode(2);
                // The first countdown tick comes one second after the press; timerTask then
                // reschedules itself every second.
                handler.postDelayed(timerTask, TIMER_PERIOD_PER_MILLISECOND);
                recording = true;
                MessageListFragment listFragment = (MessageListFragment) getFragmentManager()
                        .findFragmentById(R.id.list);
                ListView listView = listFragment.getListView();
                int count = listView.getCount();
                // Scrolls the message list to its end.
                listView.setSelection(count);
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            recordButton.setBackgroundResource(R.drawable.btn_talk_normal);
            tipsView.setText(R.string.voice_record_btn);
            handler.removeCallbacks(stopRecordingTask);
            if (!FileUtils2.isExternalStorageMounted()) {
                recordState = RECORD_STATE_READY;
                return false;
            }
            if (recording) {
                // Released above the button's top edge: the recording is discarded with cancel and
                // the countdown is cleared.
                if (event.getRawY() < locationFixedY) {
                    recordPopup.setVisibility(View.GONE);
                    recorder.setMode(1);
                    recorder.cancel();
                    recordSeconds = 0;
                    timeView.setText("");
                    handler.removeCallbacks(timerTask);
                } else {
                    recorder.stop();
                    recordSeconds = 0;
                    timeView.setText("");
                    handler.removeCallbacks(timerTask);
                    // Anything under one second counts as too short. The toast is skipped for
                    // ACTION_CANCEL, and the button stays disabled for one second while the popup
                    // remains; onRecordFinished sends nothing for such a duration.
                    int seconds = (int) (recorder.getDuration() / 1000);
                    if (seconds < 1) {
                        recordVolume.setVisibility(View.GONE);
                        if (!(event.getAction() == MotionEvent.ACTION_CANCEL)) {
                            ToastAlone.showToast(getActivity(), R.string.voice_recording_too_short,
                                    Toast.LENGTH_SHORT);
                        }

                        recordButton.setEnabled(false);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recordPopup.setVisibility(View.GONE);
                                recordButton.setEnabled(true);

                            }
                        }, 1000);
                    }
                }
            }
            // Every release that reaches here leaves the state READY and the recorder in idle mode
            // 1, whichever branch ran.
            recordState = RECORD_STATE_READY;
            // 1: idle mode
            recorder.setMode(1);
            return true;
        }
        // Moves while pressed switch the prompt to the cancel hint above the button's top edge and
        // back to the normal hint below it.
        if (recordState == RECORD_STATE_PRESSED) {
            if (event.getRawY() < locationFixedY) {
                promptTips.setText(getString(R.string.voice_recording_cancel_tip));
                recordVolume.setVisibility(View.VISIBLE);
            } else {

                promptTips.setText(getString(R.string.voice_recording_tip));
                recordVolume.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    @Override
    public void onRecordFinished(MediaAudioRecorder.RecordResult result) {
        // The time-limit task is no longer needed once the recorder has reported.
        handler.removeCallbacks(stopRecordingTask);
        if (result != null) {
            final int durationSeconds = (int) (recorder.getDuration() / 1000);
            // Results shorter than one second are dropped here.
            if (durationSeconds >= 1) {
                final View recordButton = getActivity().findViewById(R.id.record_btn);
                final View recordPopup = getActivity().findViewById(R.id.record_popup);
                View recordVolume = getActivity().findViewById(R.id.record_volume);
                // readyForRecord means the time limit stopped the recording. A too-long toast
                // shows and the message is sent one second later, with the button disabled until
                // then; otherwise it is sent at once.
                if (readyForRecord) {
                    recordVolume.setVisibility(View.GONE);
                    ToastAlone.showToast(getActivity(), R.string.voice_recording_too_long,
                            Toast.LENGTH_SHORT);
                    recordButton.setEnabled(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recordPopup.setVisibility(View.GONE);
                            recordButton.setEnabled(true);
                            String filePath = result.file.getAbsolutePath();
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("duration", String.valueOf(durationSeconds));
                            map.put("file_path", filePath);
                            sendVoiceMessage(map);

                        }
                    }, 1000);
                    // The recorder is reset and the flag cleared now, before the delayed send
                    // runs.
                    recorder.reset();
                    readyForRecord = false;
                } else {
                    recordPopup.setVisibility(View.GONE);
                    String filePath = result.file.getAbsolutePath();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("duration", String.valueOf(durationSeconds));
                    map.put("file_path", filePath);
                    sendVoiceMessage(map);
                }

            }
        } else {
            // A null result only hides the popup.
            getActivity().findViewById(R.id.record_popup).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRecordCancelled() {
        // On a cancelled recording: drops the limit task, shows a permission dialog, hides the
        // popup and clears recording.
        handler.removeCallbacks(stopRecordingTask);
        DialogHelper.showMessage(getActivity(), "权限提示", "麦克风没有声音，请在手机应用授权管理中打开教育技术平台的录音权限。");
        getActivity().findViewById(R.id.record_popup).setVisibility(View.GONE);
        recording = false;
    }

    @Override
    public void onAmplitude(int value) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // While playing, a proximity reading counts as near when it is at least 0, below 5 and
        // below the sensor's maximum range. Near sends audio to the earpiece; anything else goes
        // back to the loudspeaker. With a maximum range of 5, a reading of 0 is near and 5 is not.
        // When nothing plays, a proximity change only lifts the dimming.
        if (mediaPlayer.isPlaying()) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                try {
                    float distance = event.values[0];
                    boolean nearBy = distance >= 0.0
                            && distance < 5.0f
                            && distance < proximitySensor.getMaximumRange();
                    if (nearBy) {
                        setSpeakerMode(false);
                    } else {
                        setSpeakerMode(true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && speakerController != null) {
                speakerController.hide();
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    {
        // This instance initializer creates these three objects before any lifecycle callback, so
        // onPause and intercept can always pass them to the handler. Focus is abandoned only on a
        // permanent loss.
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (Build.VERSION.SDK_INT > 7) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        audioManager.abandonAudioFocus(focusListener);
                    }
                }
            }
        };

        // Time-limit task: restores the idle button, sets readyForRecord so onRecordFinished
        // treats the result as too long, and stops the recorder and the countdown. Does nothing
        // once detached.
        stopRecordingTask = new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                final View recordButton = getActivity().findViewById(R.id.record_btn);
                if (recordButton != null) {
                    recordButton.setBackgroundResource(R.drawable.btn_talk_normal);
                    TextView tipsView = (TextView) recordButton.findViewById(R.id.tips);
                    tipsView.setText(R.string.voice_record_btn);
                }
                recordState = RECORD_STATE_READY;
                readyForRecord = true;
                recorder.stop();
                recordSeconds = 0;
                handler.removeCallbacks(timerTask);
                if (timeView != null) {
                    timeView.setText("");
                }
            }
        };

        // Countdown tick: increments recordSeconds each second and has the handler redraw the
        // remaining time; it keeps rescheduling itself until removed with removeCallbacks.
        timerTask = new Runnable() {
            @Override
            public void run() {
                recordSeconds++;
                handler.sendEmptyMessage(timerMessageId);
                handler.postDelayed(this, TIMER_PERIOD_PER_MILLISECOND);
            }
        };
    }
}
