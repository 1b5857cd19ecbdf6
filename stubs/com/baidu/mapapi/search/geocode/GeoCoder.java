// Stand-in for the Baidu GeoCoder: a reverse lookup answers, from the places of stubs/places.txt (core.Places) within 1 km, the nearest one's address and the places around, nearest first; "not found" with an empty address when none is near.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;
    private Runnable pending;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        if (destroyed) {
            return false;
        }
        // One request at a time: a newer one replaces a pending one. The answer comes a step after
        // what the caller queues right after asking (a server answers later than that).
        handler.removeCallbacks(pending);
        final Runnable answer = new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    List<Places.Place> near = Places.around(option.location);
                    ReverseGeoCodeResult.AddressComponent address = new ReverseGeoCodeResult.AddressComponent();
                    List<PoiInfo> pois = new ArrayList<>();
                    for (Places.Place p : near) {
                        pois.add(p.poiInfo());
                    }
                    if (!near.isEmpty()) {
                        address.province = near.get(0).province;
                        address.city = near.get(0).city;
                        address.district = near.get(0).district;
                        address.street = near.get(0).street;
                        address.streetNumber = near.get(0).streetNumber;
                    }
                    listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(near.isEmpty()
                            ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR, address, option.location, pois));
                }
            }
        };
        pending = new Runnable() {
            @Override
            public void run() {
                pending = answer;
                handler.post(answer);
            }
        };
        handler.post(pending);
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
