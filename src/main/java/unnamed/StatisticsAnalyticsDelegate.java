package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Hands each AnalyticsFacade call to the app's usage statistics as an event named after the call,
 * labelled with the call's strings.
 */
public class StatisticsAnalyticsDelegate implements AnalyticsDelegate {

    private static void track(String call, String... strings) {
        StringBuilder label = new StringBuilder();
        for (String s : strings) {
            if (s != null) {
                label.append(label.length() > 0 ? "," : "").append(s);
            }
        }
        EventTracker.trackEvent(call, label.toString());
    }

    @Override
    public void init(Context context) {
        track("init");
    }

    @Override
    public void onResume(Context context) {
        track("onResume");
    }

    @Override
    public void onPause(Context context) {
        track("onPause");
    }

    @Override
    public void logEventWithLabel(Context context, String category, String action, String label) {
        track("logEventWithLabel", category, action, label);
    }

    @Override
    public void onStart(Context context) {
        track("onStart");
    }

    @Override
    public void onStop(Context context) {
        track("onStop");
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public void logCustomEvent(Context context, int screenId, String format, String category, String action, String label) {
        track("logCustomEvent", format, category, action, label);
    }

    @Override
    public void logActivityEvent(Activity activity, String category, String action, String label, String format, String actionArgs) {
        track("logActivityEvent", category, action, label, format, actionArgs);
    }
}
