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
        title.setText(frame.isRefreshing() ? "正在刷新..." : "下拉刷新");
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean releaseToRefresh) {
        title.setText(releaseToRefresh ? "释放刷新" : "下拉刷新");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        title.setText("正在刷新...");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        title.setText("下拉刷新");
    }
}
