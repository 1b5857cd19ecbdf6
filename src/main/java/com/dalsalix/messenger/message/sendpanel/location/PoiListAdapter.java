/*
 * Feeds a list of PoiInfo2 into a list view, one row per item. Each row is inflated from a layout
 * with two text views, and recycled rows are reused through a ViewHolder kept in the row's tag.
 * The first text view shows the item's uid and the second shows its snippet.
 */
package com.dalsalix.messenger.message.sendpanel.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import unnamed.ResourceIds;

public class PoiListAdapter extends BaseAdapter {

	private Context context;
	private List<PoiInfo2> items;
	/**
	 * A shared scratch field that getView overwrites on every call, either with a new holder or
	 * with the one in the row's tag.
	 */
	private ViewHolder holder;

	public PoiListAdapter(Context c, List<PoiInfo2> items) {
		this.context = c;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list view never asks getView for a position.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.mapview_location_poi_lv_item, null);
			holder.nameView = (TextView) convertView.findViewById(ResourceIds.IdRes.tvMLIPoiName);
			holder.addressView = (TextView) convertView.findViewById(ResourceIds.IdRes.tvMLIPoiAddress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PoiInfo2 poi = items.get(position);

		holder.nameView.setText(poi.getUid());
		holder.addressView.setText(poi.getSnippet());
		return convertView;
	}

	public class ViewHolder {
		public TextView nameView;
		public TextView addressView;
	}
}
