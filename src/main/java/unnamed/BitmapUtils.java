/*
 * Encodes and shrinks Android bitmaps. compressBitmap encodes in memory, createThumbnail scales to
 * a fixed square and recompresses until the JPEG fits a size cap, and decodeSampledBitmap reads a
 * file's bounds before decoding it subsampled.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static byte[] compressBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Bitmaps with alpha go to PNG, which ignores quality; opaque ones go to JPEG.
        if (bitmap.hasAlpha()) {
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, byteArrayOutputStream);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        }
        byte[] toByteArray = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return toByteArray;
    }

    public static Bitmap createThumbnail(Bitmap bitmap) {
        int quality = 100;
        // The result is always 100 by 100, whatever the aspect ratio. When a new bitmap comes
        // back, the input is recycled and must not be used again.
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
        if (createScaledBitmap != bitmap) {
            bitmap.recycle();
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        createScaledBitmap.compress(Bitmap.CompressFormat.JPEG,100, byteArrayOutputStream);
        // Size is checked in whole kilobytes, so 33,791 bytes (32) stops the loop. The first pass
        // repeats quality 100, and later passes step down by 10.
        while (byteArrayOutputStream.toByteArray().length / 1024 > 32) {
            byteArrayOutputStream.reset();
            createScaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            quality -= 10;
        }
        return BitmapFactory.decodeStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), null, null);
    }

    public static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight; it allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int height = options.outHeight;
        int width = options.outWidth;
        if (width <= maxWidth && height <= maxHeight) {
            options.inSampleSize = 1;
        } else {
            // The larger side is divided by maxHeight with integer division: a 4000 by 3000 file
            // with maxHeight 1000 gives 4.
            options.inSampleSize = (width > height ? width : height) / maxHeight;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
