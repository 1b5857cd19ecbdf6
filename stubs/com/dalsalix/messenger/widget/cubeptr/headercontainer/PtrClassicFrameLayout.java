// Stand-in for ultra-ptr's PtrClassicFrameLayout (vendored copy, source absent): the PtrFrameLayout the layouts name.
package com.dalsalix.messenger.widget.cubeptr.headercontainer;

import android.content.Context;
import android.util.AttributeSet;

public class PtrClassicFrameLayout extends PtrFrameLayout {
    public PtrClassicFrameLayout(Context context) {
        super(context);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
