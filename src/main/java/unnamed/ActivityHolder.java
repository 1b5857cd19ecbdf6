/*
 * Holds one process-wide instance that remembers an Activity through a weak reference, so other
 * code can reach it without keeping it alive.
 */
package unnamed;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private volatile static ActivityHolder holder;
    private WeakReference<Activity> activityRef;

    private ActivityHolder() {
    }

    public static ActivityHolder getInstance() {
        if (holder == null) {
            synchronized (ActivityHolder.class) {
                if (holder == null) {
                    holder = new ActivityHolder();
                }
            }
        }
        return holder;
    }

    public Activity getActivity() {
        // Returns null before setActivity is first called, and again once the Activity has been
        // collected.
        return activityRef != null ? activityRef.get() : null;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

}
