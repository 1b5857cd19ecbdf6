// Stand-in for the image-loader library's callback for loading several pictures at once (renamed into unnamed).
package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface BitmapsLoadedCallback {
    /**
     * The pictures in the order of the urls; one that failed to load is left out.
     */
    void onBitmapsLoaded(ArrayList<Bitmap> bitmaps);
}
