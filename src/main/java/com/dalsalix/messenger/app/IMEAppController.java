/*
 * Abstract fragment that lists apps grouped by category, with each category shown as a titled grid
 * preceded by a 10dp spacer and filled from an AppListCache. The cache is created in onCreate and
 * read once the views exist in onViewCreated. Whenever the fragment becomes visible, it asks the
 * cache to check for updates using the device's last known position. When saveAppListInfoToLocal
 * receives a pair whose value is "false", the key is stored in the cache and the grids are
 * rebuilt. A click on any app is handed to the subclass through onAppClicked.
 */
package com.dalsalix.messenger.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.utils.AppListCache;

import java.util.ArrayList;

import unnamed.AppListModel;
import unnamed.ViewUtils;
import unnamed.KeyValuePair;

public abstract class IMEAppController extends BaseFrag {
    private LinearLayout appTypeLayout;
    protected TitleBarLayout titleBarLayout;
    private AppListCache appListCache;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        appListCache = new AppListCache();
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with no parent, so the layout_ attributes on the root of the XML are not
        // applied.
        return View.inflate(getActivity(), R.layout.frag_applist, null);
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        titleBarLayout = (TitleBarLayout) view.findViewById(R.id.titlebar_layout);
        appTypeLayout = (LinearLayout) view.findViewById(R.id.applist_type);
        // Runs after the views are found, because showAppTypes does nothing while appTypeLayout is
        // still null.
        loadAppList();
    }

    public void setUserVisibleHint(boolean z) {
        super.setUserVisibleHint(z);
        // When the fragment is shown and attached, it takes the network provider's last fix and
        // falls back to GPS. It uses fixed default coordinates when neither provider has a fix or
        // location permission is refused with a SecurityException.
        if (z && getActivity() != null) {
            Location lastKnownLocation;
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            try {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastKnownLocation == null) {
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            } catch (SecurityException e) {
                lastKnownLocation = null;
            }
            double lat = 39.914888, lng = 116.403874;
            if (lastKnownLocation != null) {
                lat = lastKnownLocation.getLatitude();
                lng = lastKnownLocation.getLongitude();
            }
            appListCache.checkUpdate(getActivity(), getActivity().getPackageName(), lat, lng);
        }
    }

    private void loadAppList() {
        showAppTypes(appListCache.get());
    }

    private void showAppTypes(ArrayList<AppListModel.Category> list) {
        // A null or empty category list leaves the views already shown untouched rather than
        // clearing them.
        if (list != null && list.size() != 0 && appTypeLayout != null) {
            appTypeLayout.removeAllViews();
            for (int i = 0; i < list.size(); i++) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_apptype, null);
                TextView textView = (TextView) view.findViewById(R.id.item_applist_title);
                XGridView xGridView = (XGridView) view.findViewById(R.id.app_gridview);
                textView.setText(list.get(i).getName());
                // Each category gets its own adapter, so the click listener below reads the item
                // by position from that category's list.
                final AppListAdapter adapter = new AppListAdapter(getActivity());
                xGridView.setAdapter(adapter);
                xGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        onAppClicked(adapter.getItems().get(i));
                    }
                });
                adapter.getItems().clear();
                adapter.getItems().addAll(list.get(i).getAppList());
                adapter.notifyDataSetChanged();
                View view2 = new View(getActivity());
                // The width of -1 is MATCH_PARENT, and the height is 10dp converted to pixels; one
                // spacer is added above each category.
                view2.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewUtils.dp2px(getActivity(), 10.0f)));
                view2.setBackgroundColor(getResources().getColor(R.color.color_content_bg));
                appTypeLayout.addView(view2);
                appTypeLayout.addView(view);
            }
        }
    }

    public void saveAppListInfoToLocal(KeyValuePair keyValuePair) {
        // Only a pair whose value is exactly "false" is stored; the cache keeps its key, and the
        // grids are redrawn from the cache.
        if (keyValuePair != null && "false".equals(keyValuePair.value)) {
            appListCache.put(keyValuePair.key);
            loadAppList();
        }
    }

    public abstract void onAppClicked(AppListModel.App app);

    private static final String[] appTypeNames = new String[]{"教育收费", "校园服务", "其他应用"};
}
