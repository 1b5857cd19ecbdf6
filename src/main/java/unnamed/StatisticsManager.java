/*
 * init builds the session, app config, device info and SessionUploader; after that, each event is
 * numbered and passed to the uploader. init must come before start, and start must come before
 * anything that reads the network type, since start creates the reachability checker. Each start
 * saves a fresh session and records an app_started event with a forced upload.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dalsalix.messenger.utils.PackageUtils;

import java.util.ArrayList;

public class StatisticsManager {

    public Session session;

    Uploader uploader;
    NetworkReachability reachability;
    public AppConfig config;
    public DeviceInfo deviceInfo;
    public int eventCounter;
    public boolean started;

    public void init(Context context) {
        // The counter restarts at 0, so the first event after init gets sequence 1; the database
        // drops 0 or below.
        eventCounter = 0;

        session = new Session();

        cacheLastLocation(context);

        config = new AppConfig();
        config.version = PackageUtils.getVersionName(context);

        deviceInfo = new DeviceInfo();

        deviceInfo.collect(context);

        SessionUploader uploader = new SessionUploader();

        uploader.setConfig(config);
        uploader.setDeviceInfo(deviceInfo);
        // The sender shares this first Session object; later sessions reach it through setSession.
        uploader.setSenderSession(session);

        this.uploader = uploader;

        started = true;
    }

    private  void cacheLastLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (loc == null) {
                // With no last known fix from GPS or network, location is recorded as 0.0, 0.0;
                // any exception is printed and the update is skipped.
                EventTracker.setLocation(0.0, 0.0);
            } else {
                EventTracker.setLocation(loc.getLatitude(), loc.getLongitude());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start(Context context) {
        reachability = new NetworkReachability(context);

        reachability.refresh();

        uploader.flush();

        refreshSession();
    }

    public void refreshSession() {
        saveSession();
        sendAppStarted();
    }

    public void saveSession() {
        // Reuses the persisted current session when there is one, then gives it a new id and sid,
        // so every start opens a new session.
        Session current = uploader.loadSession();

        if (current == null) {
            current = new Session();
        }

        current.network = getNetworkType();
        current.id = Session.generateId();
        current.sid = Session.generateSid();
        session = current;

        // setSession registers the session and schedules a processing pass; saveSession then
        // persists it as the current one.
        uploader.setSession(current);
        uploader.saveSession(current);
    }

    public void updateSession() {
        // Unlike saveSession, the sid is not regenerated here; whatever createNext sets is kept.
        Session next = session.createNext();
        next.network = getNetworkType();
        next.id = Session.generateId();

        session = next;

        uploader.setSession(next);
        uploader.saveSession(next);
    }

    public void sendAppStarted() {
        sendEvent(Event.createAppStartedEvent(), true);
    }

    public void trackEvent(String event, String label, String type, boolean forceToUpload) {

        Event evt = new Event();
        evt.event = event;
        if (type != null) {
            evt.type = type;
        }
        evt.label = label;
        evt.createdAt = (int) (System.currentTimeMillis() / 1000);

        sendEvent(evt, forceToUpload);
    }

    public void sendEvent(Event event, boolean forceToUpload) {
        if (uploader == null) {
            return;
        }

        event.sequence = nextEventId();

        ArrayList<Event> list = new ArrayList<Event>();
        list.add(event);

        uploader.upload(list, null);

        // Forcing rotates the session after the event is stored. The event then sits under a
        // non-current session, which SessionUploader sends without waiting for a full batch.
        if (forceToUpload) {
            updateSession();
        }
    }

    public int nextEventId() {
        eventCounter += 1;
        return eventCounter;
    }

    public String getNetworkType() {
        String nt = "NaN";
        // WiFi maps to "WiFi", WWAN to "Cell" and NotReachable to "NaN".
        NetworkReachability.ReachabilityStatus status = reachability.getReachability();
        if (status == NetworkReachability.ReachabilityStatus.ReachableViaWiFi) {
            nt = "WiFi";
        } else
        if (status == NetworkReachability.ReachabilityStatus.ReachableViaWWAN) {
            nt = "Cell";
        }

        return nt;
    }

}
