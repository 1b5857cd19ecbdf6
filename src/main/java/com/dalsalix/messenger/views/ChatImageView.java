package com.dalsalix.messenger.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ChatMessage;
import unnamed.ImageLoader;

/**
 * Picture of a chat message (photo, video frame or map): sized from the picture's own width and
 * height, with a loading view shown until the picture is there.
 */
public class ChatImageView extends ImageView {

    private View loadingView;
    private int status;
    /**
     * This counts picture requests. A video frame that finishes after a newer request on this view
     * is dropped.
     */
    private int imageRequest;

    public ChatImageView(Context context) {
        this(context, null);
    }

    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * The longer side is shown 160dp long and the other in proportion, but not under 60dp (the
     * picture is cropped then).
     */
    public void setImageSize(int width, int height) {
        setImageSize(null, width, height);
    }

    /**
     * As setImageSize(int, int); the text view under the picture gets the picture's width.
     */
    public void setImageSize(TextView textBelow, int width, int height) {
        // A zero or negative side leaves the current layout size as it is.
        if (width <= 0 || height <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // For example, at density 2 a 1000x100 picture gives scale 320/1000 = 0.32, so 320 by 32.
        // The 32 is raised to the 120-pixel minimum, and CENTER_CROP cuts the picture to fit.
        float scale = 160 * density / Math.max(width, height);
        int minSide = (int) (60 * density);
        int shownWidth = Math.max(minSide, Math.round(width * scale));
        int shownHeight = Math.max(minSide, Math.round(height * scale));
        setLayoutSize(this, shownWidth, shownHeight);
        if (textBelow != null) {
            setLayoutSize(textBelow, shownWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static void setLayoutSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // A view not yet in a layout has no params, so new ones are made.
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        // Needed even when the old params object was changed, because this is what requests a new
        // layout.
        view.setLayoutParams(params);
    }

    /**
     * The loader's picture goes through setImageDrawable, which hides the loading view.
     */
    public void setImageUrl(String url, ChatMessage message, ImageView loadingView) {
        showLoading(loadingView);
        ImageLoader.getInstance().displayImage(url, this);
    }

    /**
     * A video on the network shows the frame its server makes at the URL; a video file here shows
     * its own first frame.
     */
    public void setVideoImageUrl(final String url, ChatMessage message, ImageView loadingView) {
        showLoading(loadingView);
        // A null url also goes to the image loader. Anything that is not http or https is read as
        // a local video path.
        if (url == null || URLUtil.isNetworkUrl(url)) {
            ImageLoader.getInstance().displayImage(url, this);
            return;
        }
        // The request number is taken now and compared on the main thread once the frame is ready.
        final int request = imageRequest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This decodes the video file, so it runs off the main thread. It gives null when
                // no frame can be made.
                final Bitmap frame = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MINI_KIND);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops a frame when another request on this view came after it.
                        if (frame != null && request == imageRequest) {
                            setImageBitmap(frame);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The status of the message whose picture this is.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    private void showLoading(View loadingView) {
        this.loadingView = loadingView;
        // Every request moves this on, so any video frame still being made becomes stale.
        imageRequest++;
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Only a real picture hides the loading view. The field is cleared so later pictures do
        // not touch it again.
        if (drawable != null && loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingView = null;
        }
    }
}
