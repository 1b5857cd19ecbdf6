/*
 * Supplies a wheel widget with string items held in a list, passing the context and starting index
 * to WheelAdapter and answering item lookups and counts from that list.
 */
package com.dalsalix.messenger.ui.whell;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ArrayWheelAdapter extends WheelAdapter {
    private List<String> items;
    public ArrayWheelAdapter(Context context, List<String> items, int currentItem) {
        super(context,currentItem);

        // A null list is replaced by an empty one, so getItemCount returns 0 instead of throwing.
        this.items = items;
        if(this.items == null) {
            this.items = new ArrayList<String>();
        }
    }

    @Override
    public CharSequence getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


}
