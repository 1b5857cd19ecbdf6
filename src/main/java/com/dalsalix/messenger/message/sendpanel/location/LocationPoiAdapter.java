/*
 * Binds a list of Baidu POIs to rows that show each name and address, with a check icon on the one
 * row whose index equals selectedIndex. The activity swaps the list or moves the selection through
 * updatePois and setSelectedIndex, and each of these redraws the list.
 */
package com.dalsalix.messenger.message.sendpanel.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

import unnamed.ResourceIds;

/**
 * 用途：地图选点界面的适配器
 */
public class LocationPoiAdapter extends BaseAdapter {
    // flag
    private int selectedIndex = 0;
    // context
    private Context context;
    // object
    private List<PoiInfo> poiItems;

    public LocationPoiAdapter(Context context, List<PoiInfo> poiItems) {
        this.context = context;
        this.poiItems = poiItems;
    }


    @Override
    public int getCount() {
        // The list given to the constructor or to updatePois must be non-null when the count is
        // asked for.
        return poiItems.size();
    }


    @Override
    public Object getItem(int arg0) {
        // Returns the PoiInfo at that position, or null while no list is set.
        return poiItems != null ? poiItems.get(arg0) : null;
    }

    /**
     * The new list and the selection are set together, so the check icon lands on the new rows in
     * one redraw.
     */
    public void updatePois(List<PoiInfo> poiItems, int selectedIndex) {
        this.poiItems = poiItems;
        this.selectedIndex=selectedIndex;
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex=selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Each row is inflated once and then reused; the holder kept in the view's tag saves
            // repeated findViewById calls on recycled rows.
            convertView = LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.mapview_location_poi_lv_item, null);
            holder.selectedIcon = (ImageView) convertView.findViewById(ResourceIds.IdRes.ivMLISelected);
            holder.nameView = (TextView) convertView.findViewById(ResourceIds.IdRes.tvMLIPoiName);
            holder.addressView = (TextView) convertView.findViewById(ResourceIds.IdRes.tvMLIPoiAddress);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(ResourceIds.IdRes.rlMLPIItem);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        holder.nameView.setText(poiItems.get(position).name);
        holder.addressView.setText(poiItems.get(position).address);

        // INVISIBLE rather than GONE keeps the icon's space, so every row has the same layout;
        // with selectedIndex 0, only the first row shows the icon.
        if(selectedIndex==position){
            holder.selectedIcon.setVisibility(View.VISIBLE);
        }else{
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {
        public RelativeLayout itemLayout;
        public ImageView selectedIcon;
        public TextView nameView;
        public TextView addressView;
    }
}
