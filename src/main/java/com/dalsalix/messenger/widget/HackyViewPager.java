/*
 * A pager that keeps touch handling going when ViewPager's own interception logic throws, so the
 * event reaches child views instead of crashing.
 */
package com.dalsalix.messenger.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that swallows exceptions thrown while intercepting touch events
 * and then does not intercept.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// Defaults to false, so when the base call throws the event is not intercepted.
    	boolean bool=false;
    	try {
    		bool=super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }

    	return bool;
    	
    }

}
