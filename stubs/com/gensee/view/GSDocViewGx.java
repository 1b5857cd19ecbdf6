// Stand-in for the Gensee document (slides) view: no documents here, the view shows a plain area.
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GSDocViewGx extends View {
    private boolean zoomForbidden;

    public GSDocViewGx(Context context) {
        super(context);
    }

    public GSDocViewGx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void forbidZoomGestrue(boolean forbid) {
        this.zoomForbidden = forbid;
    }
}
