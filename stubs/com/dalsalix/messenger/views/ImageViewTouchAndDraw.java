// Stand-in for ImageViewZoom's ImageViewTouchAndDraw (vendored copy, source absent): in DRAW mode a finger draws strokes over the image, kept in an overlay bitmap of the image's size.
package com.dalsalix.messenger.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalsalix.messenger.imagezoom.ImageViewTouchBase;

public class ImageViewTouchAndDraw extends ImageViewTouchBase {
    public enum DrawMode {
        /** Touches only look at the image. */
        IMAGE,
        /** Touches draw on the image. */
        DRAW
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private DrawMode drawMode = DrawMode.IMAGE;
    private Bitmap image;
    private Bitmap overlay;
    private Canvas overlayCanvas;

    public ImageViewTouchAndDraw(Context context) {
        this(context, null);
    }

    public ImageViewTouchAndDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8f);
    }

    public void setDrawMode(DrawMode drawMode) {
        this.drawMode = drawMode;
    }

    /** The pen the strokes are drawn with. */
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        image = bitmap;
        if (bitmap != null) {
            overlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlay);
        } else {
            overlay = null;
            overlayCanvas = null;
        }
    }

    /** The strokes drawn so far, at the image's size. */
    public Bitmap getOverlayBitmap() {
        return overlay;
    }

    /** Draws the image with the strokes over it, at the image's size. */
    public void drawToCanvas(Canvas canvas) {
        if (image != null) {
            canvas.drawBitmap(image, 0, 0, null);
        }
        if (overlay != null) {
            canvas.drawBitmap(overlay, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawMode != DrawMode.DRAW || overlayCanvas == null) {
            return super.onTouchEvent(event);
        }
        // From view coordinates to the image's own.
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(point[0], point[1]);
                overlayCanvas.drawPath(path, paint);
                invalidate();
                break;
            default:
                path.reset();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overlay != null) {
            canvas.drawBitmap(overlay, getImageMatrix(), null);
        }
    }
}
