// Stand-in for SwipyRefreshLayout (vendored copy, source absent): swipe down at the content's top or up at its bottom to refresh from that edge; a spinner shows while refreshing.
package com.dalsalix.messenger.widget.refreshs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Starts a swipe only once it passes the touch slop from an edge the direction allows, and
 * refreshes on release after 64dp, but shows nothing while swiping: the spinner appears only once
 * refreshing, at the edge swiped from, unlike the library's SwipyRefreshLayout, whose progress
 * circle follows the finger and animates in. Calling setRefreshing(true) from code shows the
 * spinner at the edge of the last swipe, or at the top before any.
 */
public class SwipyRefreshLayout extends FrameLayout {
    private final ProgressBar spinner;
    private final int touchSlop;
    /** How far a swipe must go before letting go refreshes. */
    private final int refreshDistance;
    private OnRefreshListener listener;
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private SwipyRefreshLayoutDirection swipe;
    private boolean refreshing;
    private float downY;

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = (int) (64 * getResources().getDisplayMetrics().density);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing) {
            spinner.bringToFront();
        }
    }

    private boolean allows(SwipyRefreshLayoutDirection edge) {
        return direction == SwipyRefreshLayoutDirection.BOTH || direction == edge;
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                swipe = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (swipe == null && !refreshing) {
                    float dy = event.getY() - downY;
                    View content = getContent();
                    if (dy > touchSlop && allows(SwipyRefreshLayoutDirection.TOP)
                            && (content == null || !content.canScrollVertically(-1))) {
                        swipe = SwipyRefreshLayoutDirection.TOP;
                    } else if (dy < -touchSlop && allows(SwipyRefreshLayoutDirection.BOTTOM)
                            && (content == null || !content.canScrollVertically(1))) {
                        swipe = SwipyRefreshLayoutDirection.BOTTOM;
                    }
                }
                break;
        }
        return swipe != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && swipe == null) {
            onInterceptTouchEvent(event);
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && swipe != null) {
            SwipyRefreshLayoutDirection edge = swipe;
            swipe = null;
            if (action == MotionEvent.ACTION_UP && Math.abs(event.getY() - downY) >= refreshDistance) {
                LayoutParams lp = (LayoutParams) spinner.getLayoutParams();
                lp.gravity = (edge == SwipyRefreshLayoutDirection.TOP ? Gravity.TOP : Gravity.BOTTOM)
                        | Gravity.CENTER_HORIZONTAL;
                spinner.setLayoutParams(lp);
                setRefreshing(true);
                if (listener != null) {
                    listener.onRefresh(edge);
                }
            }
        }
        return true;
    }
}
