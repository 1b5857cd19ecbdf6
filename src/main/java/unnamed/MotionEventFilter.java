package unnamed;

import android.view.MotionEvent;

/**
 * Returns true when the given touch event should be consumed.
 */
public interface MotionEventFilter {

    boolean intercept(MotionEvent motionEvent);
}
