/*
 * Exposes the bitmap an object holds; ImageDrawable returns its source bitmap here, which may be
 * null.
 */
package unnamed;

import android.graphics.Bitmap;

public interface BitmapProvider {

    Bitmap getBitmap();
}
