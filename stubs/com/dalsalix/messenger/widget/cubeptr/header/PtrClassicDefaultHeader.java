// Stand-in for ultra-ptr's PtrClassicDefaultHeader (vendored copy, source absent): a header line telling the state of the pull.
package com.dalsalix.messenger.widget.cubeptr.header;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsalix.messenger.widget.cubeptr.headercontainer.PtrFrameLayout;
import com.dalsalix.messenger.widget.cubeptr.headercontainer.PtrUIHandler;

public class PtrClassicDefaultHeader extends FrameLayout implements PtrUIHandler {
    private final TextView title;

    public PtrClassicDefaultHeader(Context context) {
        super(context);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the state of the frame this header is for. */
    public void setUp(PtrFrameLayout frame) {
        title.setText(frame.isRefreshing() ? "Refreshing..." : "Pull down to refresh");
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean releaseToRefresh) {
        title.setText(releaseToRefresh ? "Release to refresh" : "Pull down to refresh");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        title.setText("Refreshing...");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        title.setText("Pull down to refresh");
    }
}
