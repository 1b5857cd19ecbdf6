/*
 * Wraps the Baidu location, geocoding and POI search SDKs in static methods. Each service keeps
 * one client and one callback in static fields, so every caller shares that state and it persists
 * between screens. A request stores its callback, lazily creates the SDK object, registers a
 * listener and starts the request. The listener packs the SDK result into a PoiInfo2, hands it to
 * the stored callback, then tears the service down through stopLocation, releaseGeoCoder or
 * releasePoiSearch. A newer request therefore replaces the callback of an older pending one.
 */
package com.dalsalix.messenger.message.sendpanel.location;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.platform.comapi.map.N;

import java.util.ArrayList;
import java.util.List;

/**
 * 用途：百度地图的定位帮助类
 */
public class LocationHelper {
    /* ------------------------------------------------------------------
     *
     * Variable
     *
     * @{
     */
    // object
    public static LocationClient locationClient = null;
    /**
     * Built once per start/stop cycle in startLocation; stopLocation nulls it, so the next start
     * builds a new option with the new scan span.
     */
    public static LocationClientOption locationOption = null;

    // callback
    public static LocationCallback locationCallback = null;
    /**
     * One listener instance is reused across starts; it is registered on each start and
     * unregistered in stopLocation.
     */
    public static LocationReceiver locationReceiver = null;

    // integer
    public static int scanSpan = 500;

    // port
    public static SuggestionSearch suggestionSearch = null;
    public static EmptyCallback emptyCallback = null;

    // geo coder
    public static GeoCoder geoCoder = null;
    /**
     * Only one callback of each kind is held, and releaseGeoCoder clears both after any result.
     */
    public static GeocodeCallback geocodeCallback = null;
    public static ReverseGeocodeCallback reverseGeocodeCallback = null;

    // poi search
    public static PoiSearch poiSearch = null;
    /**
     * Cleared together with poiDetailCallback whenever releasePoiSearch runs, which includes after
     * each delivered result.
     */
    public static PoiListCallback poiCallback = null;
    public static PoiDetailCallback poiDetailCallback = null;
    /* @} */


    /* ------------------------------------------------------------------
     *
     * Public
     *
     * @{
     */
    public static Marker addMarker(double latitude, double longitude, int drawableId, BaiduMap baiduMap, int zIndex, boolean
            moveToCenter) {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(drawableId);
        // The icon is decoded from the drawable resource, and zIndex orders the marker among the
        // other overlays.
        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).icon(bitmapDescriptor)
                .zIndex(zIndex).draggable(true);

        // The recentre is an animated move that starts before the marker is added, so a registered
        // map status listener still gets its finish event.
        if (moveToCenter) moveMapTo(latitude, longitude, baiduMap);

        // addOverlay given MarkerOptions yields the marker overlay, hence the cast; callers keep
        // it so they can remove that marker alone later.
        return (Marker) baiduMap.addOverlay(markerOptions);
    }


    public static void moveMapTo(double latitude, double longitude, BaiduMap baiduMap) {
        // Only the centre changes and the current zoom level is kept.
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
    }


    public static void hideMapOverlays(MapView mapView, boolean hideImages, boolean hidePlatformViews) {
        int viewCount = mapView.getChildCount();
        // Walks only the direct children of the MapView; hideImages covers ImageView children and
        // hidePlatformViews covers children of type N, each flag checked on its own. GONE is used
        // so hidden views take no space.
        for (int i = 0; i < viewCount; i++) {
            View view = mapView.getChildAt(i);
            if (view instanceof ImageView && hideImages)
                view.setVisibility(View.GONE);
            if (view instanceof N && hidePlatformViews)
                view.setVisibility(View.GONE);
        }
    }
    /* @} */


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // [
    //     getting device's location
    // ]
    ////////////////////////////////////////////////////////////////////////////////////////////////



    /* ------------------------------------------------------------------
     *
     * Public - Location
     *
     * @{
     */
    public static void startLocation(Context appContext, int scanSpan, LocationCallback callback) {
        // Callback and span are stored before the client starts, because the listener reads
        // locationCallback on every fix and its failure branch reads scanSpan.
        LocationHelper.locationCallback = callback;
        LocationHelper.scanSpan = scanSpan;
        if (locationClient == null) locationClient = new LocationClient(appContext);
        // A running client is stopped first, so the new listener and option take effect on the
        // start below.
        if (locationClient.isStarted()) locationClient.stop();
        if (locationReceiver == null) locationReceiver = new LocationReceiver();

        locationClient.registerLocationListener(locationReceiver);
        if (locationOption == null) {
            locationOption = new LocationClientOption();
            locationOption.setOpenGps(true);                    // open GPS
            // bd09ll is the Baidu latitude/longitude coordinate type, so fixes can be placed on a
            // BaiduMap without conversion.
            locationOption.setCoorType("bd09ll");
            // Because the option is rebuilt after each stopLocation, the span given to this call
            // becomes the client's repeat interval in milliseconds.
            locationOption.setScanSpan(scanSpan);
            locationOption.setIsNeedAddress(true);
        }
        locationClient.setLocOption(locationOption);
        locationClient.start();
    }


    public static void stopLocation() {
        // Resets the span to its default of 500 and drops every location object, so the next
        // startLocation builds both client and option from scratch.
        scanSpan = 500;
        if (locationClient != null) {
            if (locationReceiver != null)
                locationClient.unRegisterLocationListener(locationReceiver);
            locationClient.stop();
        }
        locationReceiver = null;
        locationCallback = null;
        locationClient = null;
        locationOption = null;
    }


    //
    // location listener
    //
    public static class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // onStart is reported for every fix, successful or not, before the result is judged.
            if (locationCallback != null) locationCallback.onStart();
            // A fix succeeds only when it is non-null with both a province and a city. Success
            // always ends the session through stopLocation. A failure stops it only when scanSpan
            // is below 1000: with 2000 the client keeps retrying, while with 500 it stops after
            // the first miss.
            if (location != null && location.getProvince() != null && location.getCity() != null
                    && locationCallback != null) {
                // The fix is packed into PoiInfo2 slots as follows: province into name, city into
                // address, district into phone, street into district, fix time into category,
                // location type into type and radius into accuracy. Callers read these parts back
                // through the matching getters.
                PoiInfo2 poiInfo2 = new PoiInfo2();
                poiInfo2.setName(location.getProvince());
                poiInfo2.setAddress(location.getCity());
                poiInfo2.setPhone(location.getDistrict());
                poiInfo2.setDistrict(location.getStreet());
                poiInfo2.setLatitude(location.getLatitude());
                poiInfo2.setLongitude(location.getLongitude());
                poiInfo2.setCategory(location.getTime());
                poiInfo2.setType(location.getLocType());
                poiInfo2.setAccuracy(location.getRadius());
                // GPS location
                if (location.getLocType() == BDLocation.TypeGpsLocation) {
                    // GPS fixes also carry speed in altitude, satellite count in rank and
                    // direction in weight.
                    poiInfo2.setAltitude(location.getSpeed());
                    poiInfo2.setRank(location.getSatelliteNumber());
                    poiInfo2.setWeight(location.getDirection());
                }
                // Internet location, can get the specific address and operators
                else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    // Network fixes put the street in uid and the operator in status; for other
                    // fix types uid stays unset.
                    poiInfo2.setUid(location.getStreet());
                    poiInfo2.setStatus(location.getOperators());
                }
                // success, return result
                if (locationCallback != null) locationCallback.onSuccess(poiInfo2);
                // success, stop location
                stopLocation();
            } else {
                // failed, return result
                if (locationCallback != null) locationCallback.onFailed();
                // failed, stop location
                if (scanSpan < 1000) stopLocation();
            }
        }
    }

    //
    // callback port
    //
    public interface LocationCallback {
        /**
         * onStart fires on every delivered fix, and onSuccess or onFailed follows it within the
         * same call.
         */
        void onStart();
        void onFailed();
        void onSuccess(PoiInfo2 poiInfo2);
    }
    /* @} */


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // [
    //     geo coder
    // ]
    ////////////////////////////////////////////////////////////////////////////////////////////////


    /* ------------------------------------------------------------------
     *
     * Public - Geocoder
     *
     * @{
     */
    public static void reverseGeocode(double latitude, double longitude, ReverseGeocodeCallback callback) {
        // Replaces any earlier callback, so the result of a still-pending earlier request is
        // delivered here instead.
        reverseGeocodeCallback = callback;
        if (geoCoder == null) geoCoder = GeoCoder.newInstance();

        // A new listener is attached on each call, and the reverse geocode result arrives through
        // it later.
        geoCoder.setOnGetGeoCodeResultListener(new GeoCodeResultListener());
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(latitude, longitude)));
    }


    /**
     * Destroys the shared coder and clears both callbacks. This runs after each result, so each
     * new request normally gets a fresh GeoCoder.
     */
    public static void releaseGeoCoder() {
        if (geoCoder != null) {
            geoCoder.destroy();
            geoCoder = null;
        }
        geocodeCallback = null;
        reverseGeocodeCallback = null;
    }

    //
    // geo code result listener
    //
    public static class GeoCodeResultListener implements OnGetGeoCoderResultListener {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
            // A failed forward geocode notifies whichever callbacks are set, then releases the
            // coder. A successful one chains into a reverse geocode of the found point, so callers
            // only get results through onGetReverseGeoCodeResult.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                if (geocodeCallback != null) geocodeCallback.onFailed();
                if (reverseGeocodeCallback != null) reverseGeocodeCallback.onFailed();
                releaseGeoCoder();
            } else geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(result.getLocation()));
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // A failed result goes to onFailed; a successful one is assumed to carry address
            // detail and location.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                if (geocodeCallback != null) geocodeCallback.onFailed();
                if (reverseGeocodeCallback != null) reverseGeocodeCallback.onFailed();
                releaseGeoCoder();
                return;
            }
            // Address parts are stored as: province into name, city into address, district into
            // phone, street into both uid and district, and street number into city; the
            // coordinates come from the result location.
            PoiInfo2 poiInfo2 = new PoiInfo2();
            poiInfo2.setName(result.getAddressDetail().province);
            poiInfo2.setAddress(result.getAddressDetail().city);
            poiInfo2.setPhone(result.getAddressDetail().district);
            poiInfo2.setUid(result.getAddressDetail().street);
            poiInfo2.setDistrict(result.getAddressDetail().street);
            poiInfo2.setCity(result.getAddressDetail().streetNumber);
            poiInfo2.setLatitude(result.getLocation().latitude);
            poiInfo2.setLongitude(result.getLocation().longitude);
            if (geocodeCallback != null) geocodeCallback.onResult(poiInfo2);
            // The reverse callback also receives the SDK's nearby POI list exactly as returned,
            // without a null check here.
            if (reverseGeocodeCallback != null) reverseGeocodeCallback.onResult(poiInfo2,result.getPoiList());
            // Releasing after delivery clears both callbacks, so each result is delivered once.
            releaseGeoCoder();
        }
    }

    //
    // callback port
    //
    public interface GeocodeCallback {
        void onFailed();
        void onResult(PoiInfo2 poiInfo2);
    }

    public interface ReverseGeocodeCallback {
        void onFailed();
        void onResult(PoiInfo2 poiInfo2, List<PoiInfo> poiInfoList);
    }
    /* @} */


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // [
    //     poi search
    // ]
    ////////////////////////////////////////////////////////////////////////////////////////////////


    /* ------------------------------------------------------------------
     *
     * Public - Search
     *
     * @{
     */
    public static void searchPoi(String city, String keyWord, int page, PoiListCallback callback) {
        // The callback is stored first so the null-argument branch can report failure through it
        // before releasing.
        poiCallback = callback;
        if (city == null || keyWord == null) {
            if (poiCallback != null) poiCallback.onFailed();
            releasePoiSearch();
        } else {
            if (poiSearch == null) poiSearch = PoiSearch.newInstance();
            poiSearch.setOnGetPoiSearchResultListener(new PoiSearchResultListener());
            // page goes straight to the SDK page number, and PoiSearchResultListener handles the
            // result asynchronously.
            poiSearch.searchInCity(new PoiCitySearchOption().city(city).keyword(keyWord).pageNum(page));
        }
    }


    /**
     * Destroys the shared search object and clears both POI callbacks. This runs after every
     * result, so the next search creates a new PoiSearch.
     */
    public static void releasePoiSearch() {
        if (poiSearch != null) {
            poiSearch.destroy();
            poiSearch = null;
        }
        poiCallback = null;
        poiDetailCallback = null;
    }

    //
    // handle search result
    //
    public static class PoiSearchResultListener implements OnGetPoiSearchResultListener {
        @Override
        public void onGetPoiResult(PoiResult poiResult) {
            // Failure is reported only for a null result, RESULT_NOT_FOUND or a missing POI list;
            // other error codes that come with a list still go to onResult.
            if (poiResult == null || poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND
                    || poiResult.getAllPoi() == null) {
                if (poiCallback != null) poiCallback.onFailed();
                releasePoiSearch();
            } else {
                List<PoiInfo2> results = new ArrayList<>();
                if (poiResult.getAllPoi() != null) {
                    for (PoiInfo poiInfo : poiResult.getAllPoi()) {
                        PoiInfo2 poiInfo2 = new PoiInfo2();
                        // Each POI is packed as address into snippet, city into address, uid into
                        // sessionJid and name into uid, plus its coordinates; the raw PoiResult is
                        // passed on unchanged beside the converted list.
                        poiInfo2.setSnippet(poiInfo.address);
                        poiInfo2.setAddress(poiInfo.city);
                        poiInfo2.setLatitude(poiInfo.location.latitude);
                        poiInfo2.setLongitude(poiInfo.location.longitude);
                        poiInfo2.setSessionJid(poiInfo.uid);
                        poiInfo2.setUid(poiInfo.name);
                        results.add(poiInfo2);
                        Log.i("poi_debug", "lat==" + poiInfo.location.latitude + "--lon==" + poiInfo.location.longitude + "--热点名==" + poiInfo.name);
                    }
                }
                if (poiCallback != null) poiCallback.onResult(results, poiResult);
                releasePoiSearch();
            }
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
            // A detail result is converted like a list entry: name into uid, address into snippet
            // and uid into sessionJid.
            if (poiDetailResult == null || poiDetailResult.error != SearchResult.ERRORNO.NO_ERROR) {
                if (poiDetailCallback != null) poiDetailCallback.onFailed();
                releasePoiSearch();
            } else {
                PoiInfo2 poiInfo2 = new PoiInfo2();
                poiInfo2.setUid(poiDetailResult.getName());
                poiInfo2.setSnippet(poiDetailResult.getAddress());
                poiInfo2.setLatitude(poiDetailResult.getLocation().latitude);
                poiInfo2.setLongitude(poiDetailResult.getLocation().longitude);
                poiInfo2.setSessionJid(poiDetailResult.getUid());
                if (poiDetailCallback != null) poiDetailCallback.onSuccess(poiInfo2);
                releasePoiSearch();
            }
        }

        /**
         * Indoor results fire no callback, and the search object is not released here.
         */
        @Override
        public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

        }
    }

    //
    // callback port
    //
    public interface PoiListCallback {
        void onFailed();
        void onResult(List<PoiInfo2> result, PoiResult poiResult);
    }

    public interface PoiDetailCallback {
        void onFailed();
        void onSuccess(PoiInfo2 detailInfo);
    }
    /* @} */

    public interface EmptyCallback {
    }
}
