// Stand-in for android-wheel's adapter (vendored copy, source absent): the rows of a WheelView, one text view per item, made once and kept.
package com.dalsalix.messenger.ui.whell;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class WheelAdapter {
    protected final Context context;
    private final int currentItem;
    private final SparseArray<TextView> itemViews = new SparseArray<>();

    public WheelAdapter(Context context, int currentItem) {
        this.context = context;
        this.currentItem = currentItem;
    }

    public abstract int getItemCount();

    public abstract CharSequence getItem(int index);

    /** The row of the item at index; the adapter's current item starts out bold. */
    View getItemView(int index) {
        TextView view = itemViews.get(index);
        if (view == null) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            view.setText(getItem(index));
            if (index == currentItem) {
                view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            }
            itemViews.put(index, view);
        }
        return view;
    }

    /** The rows made so far. */
    public List<View> getItemViews() {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < itemViews.size(); i++) {
            views.add(itemViews.valueAt(i));
        }
        return views;
    }
}
