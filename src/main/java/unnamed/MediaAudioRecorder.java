/*
 * Records microphone audio with MediaRecorder into a file named after the start time, and reports
 * progress to a RecordListener. start opens the file and the recorder, then posts an amplitude
 * poll every 100 ms and a check one second later that aborts if the file is still empty. stop
 * removes both callbacks, releases the recorder and reports a RecordResult or null; cancel deletes
 * the file first and then does the same. All callbacks run through one Handler built with the
 * constructing thread's looper, so the listener is called on that thread.
 */
package unnamed;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;

/**
 * 录音
 *
 */
public class MediaAudioRecorder implements AudioRecorder {
    private static String AMR_EXTENSION = ".amr";
    private static String ACC_EXTENSION = ".acc";

    private String directory;
    private RecordListener listener;
    /**
     * format and extension both default to AMR. start picks the encoder from format and the file
     * name from extension, so the two must agree if either changes.
     */
    private RecordFormat format = RecordFormat.AMR;
    private Handler handler = new Handler();
    private String extension = AMR_EXTENSION;
    /**
     * 0 means unset. getDuration returns -1 unless both start and stop times are set.
     */
    private long startTime;
    private long stopTime;
    private MediaRecorder recorder = null;
    private File outputFile;
    private String fileName;
    // 为 2 时失败会回调 onRecordCancelled
    private int mode = 1;
    /**
     * Reschedules itself every 100 ms until stop or the empty-file check removes it. Each tick
     * sends the listener a bar count from getAmplitudeLevel.
     */
    private Runnable amplitudePoller = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
            double amp = getAmplitudeLevel();
            if (listener != null) {
                listener.onAmplitude((int) amp);
            }
            handler.postDelayed(amplitudePoller, 100);
        }
    };

    /**
     * Runs once, one second after start, and does nothing without a listener. If the output file
     * exists but reads as empty text, the recording counts as failed: polling stops, the file is
     * deleted, the recorder is released, and in mode 2 onRecordCancelled is called.
     */
    private Runnable fileChecker = new Runnable() {
        @Override
        public void run() {
            if (listener == null) {
                return;
            }
            if (outputFile != null && outputFile.exists() && TextUtils.isEmpty(FileUtils2.readTextFile(outputFile.getAbsolutePath()))) {
                handler.removeCallbacks(amplitudePoller);
                outputFile.delete();
                if (recorder != null) {
                    // MediaRecorder.stop throws when no valid audio was captured, so release runs
                    // in finally either way. Setting recorder to null keeps later calls from
                    // stopping it again.
                    try {
                        recorder.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        recorder.release();
                        recorder = null;
                    }
                }
                if (mode == 2){
                    listener.onRecordCancelled();
                }
            }
        }
    };

    /**
     * 开始录音
     */
    @Override
    public void start() {

        // Without mounted external storage nothing starts and the listener gets no callback at
        // all.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return;
        }

        // 清零
        startTime = 0;
        stopTime = 0;
        peakLevel = 0;
        // The name is the current time in milliseconds plus the extension, such as <millis>.amr.
        fileName = System.currentTimeMillis() + extension;

        if (directory != null) {

            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        // Falls back to the external storage root when no directory was set.
        String file = (directory == null) ? Environment
                .getExternalStorageDirectory() + "/"
                + fileName : directory + "/"
                + fileName;
        Logger2.logTagged("debug", "创建语音文件地址：" + file);
        outputFile = new File(file);
        // A new recorder is built only when none exists; stop and the failure path below set it to
        // null.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (format == MediaAudioRecorder.RecordFormat.AMR) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } else if (format == MediaAudioRecorder.RecordFormat.ACC) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setOutputFile(file);

            // If prepare or start throws, the recorder is released, startTime stays 0 and the
            // listener gets a null result. The method then returns early, so the empty-file check
            // is scheduled only when there is no listener.
            try {
                recorder.prepare();
                recorder.start();
                startTime = System.currentTimeMillis();
                handler.post(amplitudePoller);
            } catch (Exception e) {
                recorder.release();
                recorder = null;
                if (listener != null) {
                    listener.onRecordFinished(null);
                    return;
                }
            }
        }
        handler.postDelayed(fileChecker, 1000);
    }

    /**
     * 录音结束
     */
    public void stop() {
        // Both callbacks are removed first, so neither the poll nor the empty-file check runs
        // after the result is reported.
        stopTime = System.currentTimeMillis();
        handler.removeCallbacks(amplitudePoller);
        handler.removeCallbacks(fileChecker);
        try {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    recorder.release();
                    recorder = null;
                }
            }

            // A present but empty file reports a null result, like a missing file.
            if (listener != null) {
                if (outputFile != null && outputFile.exists()) {
                    if (!TextUtils
                            .isEmpty(FileUtils2.readTextFile(outputFile
                                    .getAbsolutePath()))) {
                        RecordResult result = new RecordResult();
                        result.name = fileName;
                        result.size = outputFile.length();
                        result.duration = getDuration();
                        result.format = format;
                        result.file = outputFile;
                        listener.onRecordFinished(result);
                    } else {
                        // In mode 2 the listener gets onRecordCancelled followed by
                        // onRecordFinished(null).
                        if (mode == 2) {
                            listener.onRecordCancelled();
                        }
                        listener.onRecordFinished(null);
                    }
                } else {
                    if (mode == 2) {
                        listener.onRecordCancelled();
                    }
                    listener.onRecordFinished(null);
                }
            }
        } catch (RuntimeException e) {
        }
    }

    public void setDirectory(String string) {
        this.directory = string;
    }

    @Override
    public void cancel() {
        // Deleting the file before stop means stop finds no file, so a listener always receives a
        // null result after cancel.
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
        stop();
    }

    @Override
    public void reset() {
        // Clears the file reference, so a later stop without a new start reports null, and sets
        // mode back to 1.
        this.outputFile = null;
        this.mode = 1;
    }

    /**
     * Decaying peak on the same 0..10 scale as the level. start resets it to 0, and it drops by
     * one on each poll that comes in lower.
     */
    private int peakLevel;

    /**
     * 获取录音时长
     *
     * @return long
     */
    public long getDuration() {
        // For example, a start at 1000 and a stop at 4500 give 3500 ms. The result is -1 when
        // either stamp is 0, as after a failed start.
        return stopTime != 0 && startTime != 0 ? stopTime - startTime : -1;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * 反馈音量
     */
    private double getAmplitudeLevel() {
        int count = 0;
        if (recorder != null) {
            int actual = recorder.getMaxAmplitude();
            int level = actual * 11 / 32768;
            if (level >= 11) {
                level = 10;
            }
            if (level >= peakLevel) {
                peakLevel = level;
            } else if (peakLevel > 0) {
                peakLevel--;
            }
            for (int t = 0; t < 11; ++t) {
                if (t <= level) {
                    count++;
                } else if (t == peakLevel) {
                    count++;
                } else {
                    break;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * onAmplitude fires on the handler's thread about every 100 ms. onRecordFinished(null) signals
     * a missing or empty recording, or a failed start.
     */
    public interface RecordListener {
        public void onAmplitude(int amplitude);

        public void onRecordFinished(RecordResult result);


        public void onRecordCancelled();
    }

    /**
     * 录音结束结果实体
     */
    public static class RecordResult {
        public String name;
        public long size;
        public long duration;
        public RecordFormat format;
        public File file;

        @Override
        public String toString() {
            return "name=" + name + "  time=" + duration + "  size=" + size;
        }
    }
}
