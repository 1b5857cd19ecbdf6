/*
 * Contract for an analytics backend that AnalyticsFacade forwards lifecycle hooks, event logs and
 * flag queries to; it receives each call unchanged, including the null action and label that
 * AnalyticsFacade.logEvent passes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public interface AnalyticsDelegate {
    void init(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void logEventWithLabel(Context context, String category, String action, String label);

    void onStart(Context context);

    void onStop(Context context);

    boolean isEnabled();

    boolean isDebugEnabled();

    void logCustomEvent(Context context, int screenId, String format, String category, String action, String label);

    void logActivityEvent(Activity activity, String category, String action, String label, String format, String actionArgs);
}
