/*
 * Lets the user pick a place on a Baidu map and send it as a LocationEvent. A device fix from
 * LocationHelper centres the map and drops a marker. When any map move finishes, a reverse geocode
 * of the centre fills the nearby list and makes its first entry the chosen place, unless
 * mapMoveHandled was cleared by a list tap or search pick. The chosen place lives in latitude,
 * longitude, address and placeName, and the send button posts these values. A Handler shows a
 * spinner while nearby results load and hides it after a timeout.
 */
package com.dalsalix.messenger.message.sendpanel.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.AppState;
import unnamed.ResourceIds;
import unnamed.ViewUtils;

/**
 * 用途：地图位置一发送
 */
public class SendLocationActivity extends BaseAct {
    /* ------------------------------------------------------------------
     *
     * Variable
     *
     * @{
     */
    public TitleBarLayout titleBar;
    // double
    private double latitude     = 39.914888;
    /**
     * These fallback coordinates and the empty strings below are what gets sent if nothing updates
     * them before the send button is pressed.
     */
    private double longitude    = 116.403874;
    // string
    private String address      = "";
    private String placeName    = "";
    // list
    private List<PoiInfo> poiList = null;
    private List<PoiInfo2> searchResults;

    // context
    private Context appContext;

    // object
    private BaiduMap baiduMap;
    private PoiInfo2 currentPoi;
    private LocationPoiAdapter poiAdapter;

    // view
    private MapView mapView;
    private ListView poiListView;
    private ImageView loadingView;
    private ImageButton locateButton;
    private SearchLocationView searchView;

    /**
     * Marker of the last device fix, kept so that a new fix removes only this marker instead of
     * clearing the whole map.
     */
    private Marker selectedMarker = null;

    // flag
    private boolean mapMoveHandled=true;

    /* @} */

    /* ------------------------------------------------------------------
     *
     * Override
     *
     * @{
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupTitleBar also sets the content view, so it must run before initViews looks up
        // views; initData then needs those views for its listeners.
        setupTitleBar();

        initViews();
        initData();
    }
    
	protected void initData() {
		// Must be set before locateCurrentPosition, which hands this context to the location
		// client.
		appContext = this.getApplicationContext();
		
		locateCurrentPosition();
		
		bindListeners();
	}
	
	protected void initViews() {
		searchView=(SearchLocationView) findViewById(ResourceIds.IdRes.search_location_view);
		locateButton = (ImageButton) findViewById(ResourceIds.IdRes.ibMLLocate);
        poiListView = (ListView) findViewById(ResourceIds.IdRes.lvPoiList);
        loadingView = (ImageView) findViewById(ResourceIds.IdRes.ivMLPLoading);
		mapView=(MapView) findViewById(ResourceIds.IdRes.mMapView);
		// Runs right after the lookup, so the ImageView and N children of the map view are hidden
		// from the start.
		LocationHelper.hideMapOverlays(mapView, true, true);
		baiduMap=mapView.getMap();
		// Zoom is set once to 18, and later recentring keeps it because moveMapTo only changes the
		// centre.
		baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18.0f));
		baiduMap.setOnMapStatusChangeListener(mapStatusListener);
        baiduMap.getUiSettings().setZoomGesturesEnabled(true);
        baiduMap.setMyLocationEnabled(true);
	}
	
	public void locateCurrentPosition(){
		// With a 2000 ms span a failed fix does not stop the client; it keeps retrying until a
		// successful fix stops it.
		LocationHelper.startLocation(this.appContext, 2000, new LocationHelper.LocationCallback() {

            @Override
            public void onSuccess(PoiInfo2 poiInfo2) {
                latitude = poiInfo2.latitude;
                longitude = poiInfo2.longitude;
                // Builds the address from city, district and street, which LocationReceiver stores
                // in address, phone and district. A null part becomes empty: city C, a null
                // district and street S give "CS".
                address = String.format("%s%s%s", poiInfo2.getAddress() == null ? "" : poiInfo2.getAddress(), poiInfo2.getPhone() == null ? "" : poiInfo2.getPhone(), poiInfo2.getDistrict() == null ? "" : poiInfo2.getDistrict());
                // LocationReceiver fills uid, with the street, only for network fixes.
                placeName = poiInfo2.getUid();
                currentPoi = poiInfo2;
                // LocationReceiver keeps the fix's city in address.
                searchView.setCurrentCity(currentPoi.getAddress());
                // The first fix clears the whole map; later fixes remove only the previous marker.
                if (selectedMarker != null) {
                    selectedMarker.remove();
                } else {
                    baiduMap.clear();
                }
                // Centring with mapMoveHandled still true makes the finished move start a nearby
                // search, which then replaces the chosen place with the first nearby POI.
                selectedMarker = LocationHelper.addMarker(poiInfo2.getLatitude(), poiInfo2.getLongitude(), ResourceIds.DrawableRes.point, baiduMap, 0, true);
                if (poiAdapter != null) poiAdapter.setSelectedIndex(0);
            }

            @Override
            public void onStart() {

            }
            
            @Override
            public void onFailed() {

            }
        });
	}

    public void searchNearbyPois(LatLng latLng, final boolean isInitPoiList) {
        LocationHelper.reverseGeocode(latLng.latitude, latLng.longitude, new LocationHelper.ReverseGeocodeCallback() {
            @Override
            public void onResult(PoiInfo2 currentpoiInfo2, List<PoiInfo> nearbyList) {
                currentPoi = (PoiInfo2) currentpoiInfo2.clone();
                // After a plain map move, the first nearby POI becomes the chosen place; a null or
                // empty list keeps the previous choice.
                if(isInitPoiList){
                    if (nearbyList != null&&nearbyList.size()>0) {
                        latitude = nearbyList.get(0).location.latitude;
                        longitude = nearbyList.get(0).location.longitude;
                        address = nearbyList.get(0).address;
                        placeName=nearbyList.get(0).name;
                    }
                }else if (nearbyList != null) {
                    // After a search pick, entries with the chosen name are dropped and an entry
                    // built from the chosen coordinates, address and name is put first. For
                    // example, nearby [A, X, B] with placeName X becomes [X, A, B].
                    Iterator<PoiInfo> iterator = nearbyList.iterator();
                    while(iterator.hasNext()){
                        PoiInfo poiInfo2 = iterator.next();
                        if(placeName.equals(poiInfo2.name)){
                            iterator.remove();
                        }
                    }

                    // the chosen place always goes first in the list
                    PoiInfo poiInfo2 = new PoiInfo();
                    LatLng locatelatLng=new LatLng(latitude, longitude);
                    poiInfo2.name = placeName;
                    poiInfo2.address = address;
                    poiInfo2.location = locatelatLng;
                    nearbyList.add(0,poiInfo2);
                }
                if (poiList == null){
                    poiList = new ArrayList<>();
                }
                // poiList is refilled in place, and it is the same list the adapter holds. A null
                // result leaves it empty and shows the not-found toast.
                poiList.clear();
                if (nearbyList != null) {
                    poiList.addAll(nearbyList);
                } else {
                    Toast.makeText(appContext, getString(ResourceIds.StringRes.no_found), Toast.LENGTH_SHORT).show();
                }
                // Row 0 is marked selected, which matches the chosen place set above in both
                // modes.
                showPoiList(poiList, 0);
            }
            @Override
            public void onFailed() {
                // Failure only shows a toast; the spinner stays up until its 30-second timeout
                // hides it.
                Toast.makeText(appContext, getString(ResourceIds.StringRes.no_found), Toast.LENGTH_SHORT).show();
            }
        });
    }

    BaiduMap.OnMapStatusChangeListener mapStatusListener = new BaiduMap.OnMapStatusChangeListener() {

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {


        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            // mapMoveHandled is false only right after a list tap or search pick. That move's
            // finish is consumed without a search and the flag is reset, so the chosen place is
            // not replaced by the first nearby POI.
            if(mapMoveHandled) {
                LatLng latLng = new LatLng(mapStatus.target.latitude, mapStatus.target.longitude);
                searchNearbyPois(latLng, true);
                // The spinner starts only when it is not already showing, so repeated moves don't
                // restart its animation or queue more timeouts.
                if (loadingView != null && loadingView.getVisibility() == View.GONE)
                    messageHandler.sendEmptyMessageDelayed(1,0);
            }else{
                mapMoveHandled = true;
            }
        }
    };

    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 only hides the spinner; the list stays hidden until showPoiList runs.
                case 0:
                    if (loadingView != null) {
                        loadingView.clearAnimation();
                        loadingView.setVisibility(View.GONE);
                    }
                    break;
                // Message 1 hides the list, shows and animates the spinner, and schedules message
                // 0 thirty seconds later as a timeout.
                case 1:
                    Animation animation = AnimationUtils.loadAnimation(appContext, ResourceIds.AnimRes.dialog_loading_animation);
                    poiListView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.startAnimation(animation);
                    if (loadingView != null && loadingView.getVisibility() == View.VISIBLE)
                        messageHandler.sendEmptyMessageDelayed(0, 30 * 1000);  // 30 seconds
                    break;
            }
            return false;
        }
    });
	
	private void bindListeners(){
		searchView.setOnSearchLocationViewCallBack(new SearchLocationView.OnSearchLocationViewCallBack() {
            @Override
            public void onLocationSelected(int position, List<PoiInfo2> poiInfoList) {
                // Formats the address the same way as for a device fix, using the picked search
                // entry.
                PoiInfo2 poiInfo2 = poiInfoList.get(position);
                latitude=poiInfo2.latitude;
                longitude=poiInfo2.longitude;
                address = String.format("%s%s%s", poiInfo2.getAddress() == null ? "" : poiInfo2.getAddress(), poiInfo2.getPhone() == null ? "" : poiInfo2.getPhone(), poiInfo2.getDistrict() == null ? "" : poiInfo2.getDistrict());
                placeName=poiInfo2.getUid();
                // Cleared before moving, so the finished move skips its own search. The explicit
                // search below passes false, which keeps this pick first in the list.
                mapMoveHandled=false;
                LocationHelper.moveMapTo(poiInfo2.getLatitude(), poiInfo2.getLongitude(), baiduMap);
                searchNearbyPois(new LatLng(poiInfo2.getLatitude(),poiInfo2.getLongitude()),false);
                if (loadingView != null && loadingView.getVisibility() == View.GONE)
                    messageHandler.sendEmptyMessageDelayed(1,0);
                resetTitleBar();
            }
        });

        titleBar.setOnRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the search panel is visible this button runs the search; otherwise it
                // sends the chosen place and closes the screen.
                if (ViewUtils.isVisible(searchView)) {
                    searchView.doSearch();
                } else {
                    AppState.getSessionHandle().post(new LocationEvent(latitude, longitude, address, placeName));
                    finish();
                }
            }
        });

        titleBar.setOnRightTwoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Panel state 1 is set on entering search mode and 0 on leaving it; the search
                // icon gives way to a search text button.
                searchView.setPanelState(1);
                titleBar.hideRightTwoButton();
                titleBar.setRightText("搜索");
            }
        });

        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtils.isVisible(searchView)) {
                    searchView.setPanelState(0);
                    resetTitleBar();
                } else {
                    finish();
                }
            }
        });

        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new location session; a successful fix recentres the map, and that move
                // refreshes the nearby list.
                locateCurrentPosition();
            }
        });
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cleared before the move, so the list is not rebuilt under the user's tap; the
                // tapped row becomes the chosen place.
                mapMoveHandled=false;
                if (poiAdapter != null) poiAdapter.setSelectedIndex(position);
                PoiInfo poiInfo = poiList.get(position);
                latitude=poiInfo.location.latitude;
                longitude=poiInfo.location.longitude;
                address = poiInfo.address;
                placeName=poiInfo.name;
                LocationHelper.moveMapTo(poiList.get(position).location.latitude, poiList.get(position).location.longitude, baiduMap);
            }
        });
	}


    @Override
    protected void onPause() {
        // MapView needs the activity's pause and resume forwarded to it.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (ViewUtils.isVisible(searchView)) {
            searchView.setPanelState(0);
            resetTitleBar();
        }else {
            finish();
        }
    }

    private void showPoiList(List<PoiInfo> poiInfoList,int selectedIndex) {
        // Any result ends the spinner and reveals the list, whatever the loading state was.
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        poiListView.setVisibility(View.VISIBLE);
        // The first result creates the adapter, which starts with selection 0; later results pass
        // both the list and the index to updatePois.
        if (poiAdapter == null) {
            poiAdapter = new LocationPoiAdapter(appContext, poiInfoList);
            poiListView.setAdapter(poiAdapter);
        } else poiAdapter.updatePois(poiInfoList,selectedIndex);
    }

	@Override
	protected void onDestroy() {
        currentPoi = null;
        poiListView = null;
        loadingView = null;
        locateButton.setImageBitmap(null);
        locateButton.setImageResource(0);
        locateButton = null;
        if (poiList != null) {
            poiList.clear();
            poiList = null;
        }
        poiAdapter = null;
        if (searchResults != null) {
            searchResults.clear();
            searchResults = null;
        }
		if (baiduMap != null){
            baiduMap.setMyLocationEnabled(false);
            baiduMap = null;
		}
		if (mapView != null){
            mapView.destroyDrawingCache();
            mapView.onDestroy();
            mapView = null;
		}
        selectedMarker = null;
        // The helpers keep their clients and callbacks in static fields that outlive this
        // activity, so all three services are released here.
        LocationHelper.stopLocation();
        LocationHelper.releaseGeoCoder();
        LocationHelper.releasePoiSearch();
		super.onDestroy();
		System.gc();
	}
	/* @} */


    /* ------------------------------------------------------------------
     *
     * Private
     *
     * @{
     */
    private void setupTitleBar() {
        // The layout is set here, before the title bar is looked up, which is why this method runs
        // first in onCreate.
        setContentView(ResourceIds.LayoutRes.mapview_location_poi);
        titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
        titleBar.setRightTwoImage(ResourceIds.DrawableRes.ic_search_white);
        titleBar.showRightTwoButton();
    }


    private void resetTitleBar() {
        // Restores the normal mode: the search icon comes back and the right text returns to send.
        titleBar.showRightTwoButton();
        titleBar.setRightText("发送");
    }
    /* @} */
}
