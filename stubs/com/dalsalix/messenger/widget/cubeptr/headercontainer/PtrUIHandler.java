// Stand-in for ultra-ptr's PtrUIHandler (vendored copy, source absent): a header that shows the state of the pull.
package com.dalsalix.messenger.widget.cubeptr.headercontainer;

public interface PtrUIHandler {
    /** The header is pulled; releaseToRefresh tells whether letting go now starts a refresh. */
    void onUIPositionChange(PtrFrameLayout frame, boolean releaseToRefresh);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);
}
