// Stand-in for XListView (vendored copy, source absent): a ListView with a pull-down-to-refresh header and a tap-to-load-more footer.
package com.dalsalix.messenger.widget.xlistView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pulling down while the list is at its first position grows a header; letting go at
 * refreshDistance or more holds it at that height and calls onRefresh once, until stopRefresh
 * shuts it, while letting go short of that, or with no listener set, shuts it at once. Tapping the
 * footer, shown only after setPullLoadEnable(true), calls onLoadMore once until stopLoadMore. The
 * header and footer join the list on the first setAdapter.
 */
public class XListView extends ListView {
    private final TextView header;
    private final TextView footer;
    /** How far the header must be pulled out before letting go refreshes. */
    private final int refreshDistance;
    private IXListViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loadingMore;
    private float lastY = -1;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshDistance = (int) (60 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setVisibility(GONE);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The header and footer go in before the adapter, so that they stay first and last.
        if (getHeaderViewsCount() == 0) {
            addHeaderView(header, null, false);
            addFooterView(footer, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footer.setVisibility(enable ? VISIBLE : GONE);
        footer.setText(enable ? "加载更多" : "");
    }

    public void stopRefresh(boolean updated) {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
        if (pullLoadEnable) {
            footer.setText("加载更多");
        }
    }

    private void startLoadMore() {
        if (!pullLoadEnable || loadingMore) {
            return;
        }
        loadingMore = true;
        footer.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private int headerHeight() {
        return header.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) header.getLayoutParams();
        lp.height = height;
        header.setLayoutParams(lp);
        header.setText(refreshing ? "正在刷新..." : height >= refreshDistance ? "释放刷新"
                : height > 0 ? "下拉刷新" : "");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = lastY < 0 ? 0 : event.getRawY() - lastY;
                lastY = event.getRawY();
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (headerHeight() > 0 || dy > 0)) {
                    // The header grows at half the finger's speed.
                    setHeaderHeight(Math.max(0, headerHeight() + (int) (dy / 2)));
                    return true;
                }
                break;
            default:
                lastY = -1;
                if (!refreshing && headerHeight() > 0) {
                    if (headerHeight() >= refreshDistance && listener != null) {
                        refreshing = true;
                        setHeaderHeight(refreshDistance);
                        listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
