/*
 * Backs a grid of app entries, each row showing an app's icon (loaded through ImageLoader) and its
 * name. getItems returns the adapter's own list, so a caller fills it directly and then calls
 * notifyDataSetChanged to redraw.
 */
package com.dalsalix.messenger.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageLoader;
import unnamed.AppListModel;

public class AppListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<AppListModel.App> items;

    /**
     * Holds a row's icon and label views so that a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        private ImageView iconView;
        private TextView textView;

        public ViewHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.iv_apply);
            textView = (TextView) view.findViewById(R.id.tv_apply);
        }
    }

    public AppListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * Uses the position as the id, so an item's id changes when the list changes.
     */
    public long getItemId(int i) {
        return (long) i;
    }

    public List<AppListModel.App> getItems() {
        return items;
    }

    /**
     * A new row is inflated only when no recycled view is offered; otherwise the holder stored in
     * the view's tag is reused.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_applist, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        AppListModel.App app = items.get(i);
        // The image load is skipped for an empty or null icon address.
        if (!TextUtils.isEmpty(app.getIcon())) {
            ImageLoader.getInstance().displayImage(app.getIcon(), viewHolder.iconView);
        }
        viewHolder.textView.setText(app.getName());
        return view;
    }
}
