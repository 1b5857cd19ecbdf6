package com.dalsalix.messenger.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The rows of a message's long-press menu, one text each.
 */
public class OperationListAdapter extends ArrayAdapter<String> {

    public OperationListAdapter(Context context, String[] items) {
        // Uses the platform's one-line row layout, with each row's text taken from toString.
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
