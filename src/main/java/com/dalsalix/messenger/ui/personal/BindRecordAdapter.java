/*
 * Shows recharge records in a list, one inflated row per RechargeItem with its description, amount
 * and changed time. The adapter keeps the list it is given, and a null list is replaced by an
 * empty one.
 */
package com.dalsalix.messenger.ui.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.RechargeItem;

/**
 * Rows of the recharge history in BindRecordAct: what was recharged, the amount and when.
 */
public class BindRecordAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<RechargeItem> items;

    public BindRecordAdapter(Context context, List<RechargeItem> items) {
        inflater = LayoutInflater.from(context);
        // Replacing null with an empty list means getCount never has to check for null.
        this.items = items == null ? new ArrayList<RechargeItem>() : items;
    }

    public List<RechargeItem> getItems() {
        // This hands out the list the adapter itself uses, so a caller can change it and then call
        // notifyDataSetChanged.
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position is used.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when there is no recycled view, and its texts are always set
            // again below.
            convertView = inflater.inflate(R.layout.item_bind_record, parent, false);
        }
        // The amount is turned into a string, so setText gets text rather than an int.
        RechargeItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_record_description)).setText(item.description);
        ((TextView) convertView.findViewById(R.id.tv_record_amount)).setText(String.valueOf(item.amount));
        ((TextView) convertView.findViewById(R.id.tv_record_time)).setText(item.changedTime);
        return convertView;
    }
}
