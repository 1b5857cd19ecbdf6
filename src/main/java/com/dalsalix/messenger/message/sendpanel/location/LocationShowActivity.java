/*
 * An activity that shows a shared location on a Baidu map: it reads coordinates and two labels
 * from the starting Intent, centers the map there at zoom 18 with a flag marker, and lets the user
 * add their own position with a locate button. The order in onCreate matters: the layout is set in
 * initTitleBar, views are found before readIntentData writes to them and builds the map, and
 * listeners come last. The map view's lifecycle is forwarded from onResume, onPause and onDestroy.
 */
package com.dalsalix.messenger.message.sendpanel.location;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;

import unnamed.ResourceIds.DrawableRes;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;

/**
 * Message related : The showing activity for Location related message.
 */
public class LocationShowActivity extends BaseAct {
    private MapView mapView;
    private BaiduMap baiduMap;

    private TextView titleView;
    private TextView descriptionView;
    private TitleBarLayout titleBar;

    private ImageButton locateButton;

    private double latitude;
    private double longitude;
    private String pointName; //flag name
    private String titleName; //title

    /**
     * Marker for the device position found by locateMe; dropped in onDestroy.
     */
    private Marker currentMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initTitleBar also calls setContentView, so it must run before any findViewById in
        // bindViews.
        initTitleBar();
        bindViews();
        readIntentData();
        bindListeners();
    }

    protected void readIntentData() {
        // Missing extras fall back to fixed default coordinates; missing labels come back null,
        // and setText(null) shows empty text.
        latitude = getIntent().getDoubleExtra("latitude", 39.914888);
        longitude = getIntent().getDoubleExtra("longitude", 116.403874);
        pointName = getIntent().getStringExtra("pointName");
        titleName = getIntent().getStringExtra("titleName");
        descriptionView.setText(pointName);
        titleView.setText(titleName);

        // Must come after the coordinates are read, since the map is centered and flagged with
        // them.
        setupMap();
    }

    protected void bindViews() {
        mapView = (MapView) findViewById(IdRes.location_show_map);
        descriptionView = (TextView) findViewById(IdRes.location_show_description);
        titleView = (TextView) findViewById(IdRes.location_show_title);

        locateButton = (ImageButton) findViewById(IdRes.location_show_me);
    }

    protected void bindListeners() {
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locateMe();
            }
        });
    }

    @Override
    protected void onDestroy() {
        currentMarker = null;
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The MapView needs the activity's resume, pause and destroy forwarded to it to manage its
        // own rendering.
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    private void setupMap() {
        mapView = (MapView) findViewById(IdRes.location_show_map);
        LocationHelper.hideMapOverlays(mapView, true, true);

        baiduMap = mapView.getMap();

        baiduMap.getUiSettings().setZoomGesturesEnabled(true);
        // Turns on the map's my-location layer alongside zoom gestures.
        baiduMap.setMyLocationEnabled(true);
        //定义地图状态
        LatLng laLatLng = new LatLng(latitude, longitude);
        // Centers on the shared coordinates at zoom level 18 in a single status update before the
        // flag is drawn.
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(laLatLng)
                .zoom(18)
                .build();
        //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        //改变地图状态
        baiduMap.setMapStatus(mapStatusUpdate);
        LocationHelper.addMarker(latitude, longitude, DrawableRes.location_flag, baiduMap, 0, false);
    }

    public void locateMe() {
        // Requests a fix through LocationHelper; results arrive in the callback below, and start
        // and failure are ignored.
        LocationHelper.startLocation(this, 2000, new LocationHelper.LocationCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(PoiInfo2 info) {
                // On the first fix the whole map is cleared and the shared-point flag is added
                // again; later fixes only replace the previous own-position marker.
                if (currentMarker != null) {
                    currentMarker.remove();
                } else {
                    baiduMap.clear();
                    LocationHelper.addMarker(latitude, longitude, DrawableRes.location_flag, baiduMap, 0, false);
                }
                currentMarker = LocationHelper.addMarker(info.getLatitude(), info.getLongitude(), DrawableRes.point, baiduMap, 0, true);
            }

            @Override
            public void onFailed() {
            }
        });
    }

    private void initTitleBar() {
        setContentView(LayoutRes.location_show);
        titleBar = (TitleBarLayout) findViewById(IdRes.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar's back button simply finishes the activity.
                finish();
            }
        });
    }
}
