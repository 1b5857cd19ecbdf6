// Stand-in for ultra-ptr's PtrDefaultHandler (vendored copy, source absent): a pull may refresh while the content is scrolled to its top.
package com.dalsalix.messenger.widget.cubeptr.headercontainer;

import android.view.View;

public abstract class PtrDefaultHandler implements PtrHandler {
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return content == null || !content.canScrollVertically(-1);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return checkContentCanBePulledDown(frame, content, header);
    }
}
