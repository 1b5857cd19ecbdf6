// Stand-in for ImageViewZoom's ImageViewTouchBase (vendored copy, source absent): an ImageView that fits its image to the view.
package com.dalsalix.messenger.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {
    public enum DisplayType {
        /** The image keeps its own size. */
        NONE,
        /** The image is scaled to fit the view, up or down. */
        FIT_TO_SCREEN
    }

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDisplayType(DisplayType.FIT_TO_SCREEN);
    }

    public void setDisplayType(DisplayType type) {
        setScaleType(type == DisplayType.FIT_TO_SCREEN ? ScaleType.FIT_CENTER : ScaleType.CENTER);
    }
}
