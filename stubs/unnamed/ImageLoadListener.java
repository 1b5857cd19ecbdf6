// Stand-in for the image-loader library's load listener (renamed into unnamed).
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ImageLoadListener {
    void onLoadingStarted(Drawable placeholder);

    void onLoadingFailed(Drawable errorDrawable);

    void onLoadingComplete(Bitmap bitmap);
}
