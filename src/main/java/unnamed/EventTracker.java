package unnamed;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static entry to the usage statistics: the app reports events here by name, label and type. The
 * statistics' uploader reads context, executor and lock from here.
 */
public class EventTracker {

    public static Context context;
    /** One thread, so stored events are uploaded in order. */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Object lock = new Object();

    public static String userJid;
    public static double latitude;
    public static double longitude;
    /** The usage statistics the events go to, once startStatistics has run. */
    public static StatisticsManager statistics;

    public static void init(Context ctx) {
        // The application context is kept, so the static field holds no activity.
        context = ctx.getApplicationContext();
    }

    public static void track(String event, String label, boolean forceToUpload) {
        report(event, label, null, forceToUpload);
    }

    /**
     * Same as track.
     */
    public static void onEvent(String event, String label, boolean forceToUpload) {
        track(event, label, forceToUpload);
    }

    public static void trackEvent(String event, String label) {
        track(event, label, false);
    }

    public static void report(String event, String label, String type) {
        // Reports with a type are always forced to upload.
        report(event, label, type, true);
    }

    /**
     * Events are dropped while the statistics are not started.
     */
    private static void report(String event, String label, String type, boolean forceToUpload) {
        if (statistics != null && statistics.started) {
            statistics.trackEvent(event, label, type, forceToUpload);
        }
    }

    /**
     * Starts the usage statistics: stored events of earlier runs are sent, and a new session
     * reports the app's start. init must have run first.
     */
    public static void startStatistics(Context ctx) {
        // The manager is started before it is assigned, so report only sees a started one from
        // this method.
        StatisticsManager manager = new StatisticsManager();
        manager.init(ctx);
        manager.start(ctx);
        statistics = manager;
    }

    public static void setUserJid(String jid) {
        userJid = jid;
    }

    public static void setLocation(double lat, double lng) {
        latitude = lat;
        longitude = lng;
    }
}
