// Stand-in for the Baidu location SDK's LocationClient: no positioning service here, so each start reports one fix without a position, unless a test set a location with setTestLocation.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private static BDLocation testLocation;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
    }

    /** For tests: the position every later start reports, as a network fix, until clearTestLocation. */
    public static void setTestLocation(double latitude, double longitude, String province, String city,
                                       String district, String street) {
        testLocation = new BDLocation(BDLocation.TypeNetWorkLocation, latitude, longitude, province, city,
                district, street, null);
    }

    public static void clearTestLocation() {
        testLocation = null;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        // The option is stored but never read, so each start gives one fix regardless of scan
        // span, whereas the SDK repeats fixes every scanSpan milliseconds when it is 1000 or more.
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                BDLocation fix = testLocation != null
                        ? new BDLocation(testLocation.getLocType(), testLocation.getLatitude(),
                        testLocation.getLongitude(), testLocation.getProvince(), testLocation.getCity(),
                        testLocation.getDistrict(), testLocation.getStreet(), time)
                        : new BDLocation(BDLocation.TypeServerError, 0, 0, null, null, null, null, time);
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(fix);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
