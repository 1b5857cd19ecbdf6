// Stand-in for the Gensee video view: no video here, the view shows a plain area.
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GSVideoView extends View {
    private RenderMode renderMode = RenderMode.RM_ADPT_XY;

    public enum RenderMode {
        RM_ADPT_XY
    }

    public GSVideoView(Context context) {
        super(context);
    }

    public GSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderMode(RenderMode renderMode) {
        this.renderMode = renderMode;
    }
}
