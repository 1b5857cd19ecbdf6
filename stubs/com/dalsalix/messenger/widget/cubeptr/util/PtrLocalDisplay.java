// Stand-in for ultra-ptr's PtrLocalDisplay (vendored copy, source absent): display unit conversion.
package com.dalsalix.messenger.widget.cubeptr.util;

import android.content.res.Resources;

public final class PtrLocalDisplay {
    private PtrLocalDisplay() {
    }

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
