// Stand-in for SwipyRefreshLayout's direction (vendored copy, source absent): which edge a swipe refreshes from.
package com.dalsalix.messenger.widget.refreshs;

public enum SwipyRefreshLayoutDirection {
    TOP,
    BOTTOM,
    BOTH
}
