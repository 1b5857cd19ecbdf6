package unnamed;

import android.os.Handler;
import android.os.Message;

/**
 * Executes tasks after a short delay on the handler's thread.
 */
public class DelayedPoster {

    /**
     * Handler bound to the looper of the thread that first loads DelayedPoster, so tasks run on
     * that thread.
     */
    private static class PosterHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // A null task is posted without error and silently skipped here.
                    if (msg.obj != null) {
                        ((Runnable) msg.obj).run();
                    }
                    break;
            }
        }
    }

    private static final Handler handler = new PosterHandler();

    /**
     * Posts a task to run after a 16 ms delay.
     *
     * @param run The Runnable task to execute
     */
    public static void post(Runnable run) {
        // what=1000 is the only code handleMessage acts on.
        Message msg = new Message();
        msg.what = 1000;
        msg.obj = run;
        handler.sendMessageDelayed(msg, 16); // Delay of 16 milliseconds
    }
}
