// Stand-in for PhotoView's PhotoViewAttacher (the jar is not on Maven Central, only an AAR): the tap listener types of a PhotoView.
package uk.co.senab.photoview;

import android.view.View;

public final class PhotoViewAttacher {
    /**
     * No instance can be made, unlike PhotoView's attacher, which wraps an ImageView.
     */
    private PhotoViewAttacher() {
    }

    public interface OnPhotoTapListener {
        /** x and y are where the photo was tapped, as fractions of its width and height. */
        void onPhotoTap(View view, float x, float y);
    }

    public interface OnViewTapListener {
        /** x and y are where the view was tapped, in pixels. */
        void onViewTap(View view, float x, float y);
    }
}
