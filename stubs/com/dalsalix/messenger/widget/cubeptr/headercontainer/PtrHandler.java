// Stand-in for ultra-ptr's PtrHandler (vendored copy, source absent): decides whether a pull may refresh, and does the refresh.
package com.dalsalix.messenger.widget.cubeptr.headercontainer;

import android.view.View;

public interface PtrHandler {
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}
