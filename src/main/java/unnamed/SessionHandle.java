package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * The session's event bus, the one AppState holds. Its subscribers are screens, so an event posted
 * from a worker thread (the API calls run on ApplicationC.threadPool) reaches them on the main
 * thread; one posted on the main thread is delivered at once.
 */
public class SessionHandle extends EventBus {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // Other threads queue the event on the main looper, so it arrives after the main
            // thread's current work, in the order posted.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // SessionHandle.super reaches EventBus.post; a bare super inside the Runnable
                    // would name Object.
                    SessionHandle.super.post(event);
                }
            });
        }
    }
}
