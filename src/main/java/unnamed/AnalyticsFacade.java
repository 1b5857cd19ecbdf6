/*
 * Process-wide singleton that forwards analytics calls to a pluggable AnalyticsDelegate set
 * through setDelegate. Each forwarding method does nothing until a delegate is set, so earlier
 * calls are dropped and not queued. The two flag queries instead report true when no delegate
 * exists.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public class AnalyticsFacade {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile AnalyticsFacade instance;

    public static AnalyticsFacade getInstance() {
        if (instance == null) {
            synchronized (AnalyticsFacade.class)
            {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new AnalyticsFacade();
                }
            }
        }

        return instance;
    }

    /**
     * Protected rather than private, so subclasses can be created alongside the shared instance.
     */
    protected AnalyticsFacade() {
    }

    /**
     * Null until setDelegate is called; every forwarding method checks it before calling through.
     */
    private AnalyticsDelegate delegate;


    public void onResume(Context context) {
        if (delegate != null) {
            delegate.onResume(context);
        }
    }

    public void onPause(Context context) {
        if (delegate != null) {
            delegate.onPause(context);
        }
    }

    public void init(Context context) {
        if (delegate != null) {
            delegate.init(context);
        }
    }

    public void logEvent(Context context, String event) {
        // Sends the event name as the category, with null action and label.
        logEventWithLabel(context, event, null, null);
    }

    public void logEventWithLabel(Context context, String category, String action, String label) {
        if (delegate != null) {
            delegate.logEventWithLabel(context, category, action, label);
        }
    }

    public void onStart(Context context) {
        if (delegate != null) {
            delegate.onStart(context);
        }
    }

    public void onStop(Context context) {
        if (delegate != null) {
            delegate.onStop(context);
        }
    }

    public void setDelegate(AnalyticsDelegate delegate) {
        // Replaces any earlier delegate; passing null turns forwarding off again.
        this.delegate = delegate;
    }

    public boolean isEnabled() {
        // Defaults to true with no delegate, so callers see analytics as enabled even though the
        // logging calls then do nothing; isDebugEnabled follows the same rule.
        return delegate != null ? delegate.isEnabled() : true;
    }

    public boolean isDebugEnabled() {
        return delegate != null ? delegate.isDebugEnabled() : true;
    }

    public void logCustomEvent(Context context, int screenId, String format, String category, String action, String label) {
        if (delegate != null) {
            delegate.logCustomEvent(context, screenId, format, category, action, label);
        }
    }

    public void logActivityEvent(Activity activity, String category, String action, String label, String format, String actionArgs) {
        if (delegate != null) {
            delegate.logActivityEvent(activity, category, action, label, format, actionArgs);
        }
    }
}
