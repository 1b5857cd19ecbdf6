package com.dalsalix.messenger.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalsalix.messenger.widget.xlistView.XListView;

/**
 * List that refreshes when pulled down at its top and, where enabled, loads more from its footer:
 * an XListView under the names the message list uses.
 */
public class PullRefreshListView extends XListView {

    /**
     * Empty, so callers name only this class's listener type.
     */
    public interface PullRefreshListener extends XListView.IXListViewListener {
    }

    public PullRefreshListView(Context context) {
        super(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanRefresh(boolean canRefresh) {
        setPullRefreshEnable(canRefresh);
    }

    public void setCanLoadMore(boolean canLoadMore) {
        setPullLoadEnable(canLoadMore);
    }

    public void setPullRefreshListener(PullRefreshListener listener) {
        setXListViewListener(listener);
    }

    /**
     * Ends the refresh (or load) the listener was asked for; the argument is not used.
     */
    public void onRefreshComplete(String result) {
        // Both are stopped, because the call may end either a refresh or a load-more.
        stopRefresh(true);
        stopLoadMore();
    }
}
