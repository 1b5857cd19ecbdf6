/*
 * Draws a bitmap unscaled at the top-left corner and reports the bitmap's size as both the
 * intrinsic and minimum size. Alpha and color filter changes go through one Paint that has
 * dithering and bitmap filtering turned on.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws a bitmap at its own size.
 */
public class ImageDrawable extends Drawable implements BitmapProvider {

    protected Paint paint;
    protected Bitmap bitmap;
    /**
     * Height and width are captured once in the constructor. They stay 0 for a null bitmap and
     * don't follow later changes to the bitmap field.
     */
    protected int height;
    protected int width;

    public ImageDrawable(Bitmap bitmap) {
        super();
        this.bitmap = bitmap;
        if (this.bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            width = 0;
            height = 0;
        }
        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    public void draw(Canvas canvas) {
        // A recycled bitmap can't be drawn, so it is skipped. Drawing at 0,0 ignores getBounds, so
        // the bitmap is never stretched to fit.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    public int getOpacity() {
        // Always reported as translucent, whether or not the bitmap actually has alpha.
        return PixelFormat.TRANSLUCENT;
    }

    public int getIntrinsicWidth() {
        return width;
    }

    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getMinimumWidth() {
        return width;
    }

    @Override
    public int getMinimumHeight() {
        return height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
