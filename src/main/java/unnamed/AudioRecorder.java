/*
 * Contract for a voice recorder. Set the directory, mode and listener, then call start, and finish
 * with stop or cancel; getDuration reports the last recording's length.
 */
package unnamed;

public interface AudioRecorder {

    public enum RecordFormat {
        AMR,
        ACC
    }

    public void start();

    public void setMode(int mode);

    public void setListener(MediaAudioRecorder.RecordListener listener);

    public void setDirectory(String dir);

    public void stop();

    public void cancel();

    public long getDuration();


    public void reset();
}
