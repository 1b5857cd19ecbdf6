// Stand-in for android-wheel's OnWheelScrollListener (vendored copy, source absent).
package com.dalsalix.messenger.ui.whell;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
