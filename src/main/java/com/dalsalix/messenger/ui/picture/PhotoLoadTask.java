/*
 * Decodes an image on a background thread by trying up to three candidate files in priority order,
 * and returns the bitmap paired with the source that produced it. The task only computes the pair;
 * a subclass overrides onPostExecute to display it, as PhotoShowFragment does.
 */
package com.dalsalix.messenger.ui.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.dalsalix.messenger.utils.ImageUtils;

import java.io.File;

/**
 * 加载图片的异步线程
 */
public class PhotoLoadTask extends AsyncTask<Void, Void, Pair<PhotoShowFragment.PhotoSource, Bitmap>> {
    private final Context context;
    private final File localFile;
    private final File originalFile;
    private final File largeFile;

    @Override
    protected Pair<PhotoShowFragment.PhotoSource, Bitmap> doInBackground(Void... params) {
        return loadImage(params);
    }

    public PhotoLoadTask(Context context, File local, File original, File largeFile) {
        this.context = context;
        this.localFile = local;
        this.originalFile = original;
        this.largeFile = largeFile;
    }

    /**
     * A file is tried only when it is non-null and exists on disk. Local and original files go
     * through PhotoShowFragment.decodeBitmap, which may choose a larger decode, while the large
     * file only gets the compressed decode.
     */
    protected Pair<PhotoShowFragment.PhotoSource, Bitmap> loadImage(Void... params) {
        if (localFile != null && localFile.exists()) {
            Bitmap localBitmap = PhotoShowFragment.decodeBitmap(localFile, context);
            if (localBitmap != null)
                return Pair.create(PhotoShowFragment.PhotoSource.LOCAL, localBitmap);
        }
        if (originalFile != null && originalFile.exists()) {
            Bitmap originalBitmap = PhotoShowFragment.decodeBitmap(originalFile, context);
            if (originalBitmap != null)
                return Pair.create(PhotoShowFragment.PhotoSource.ORIGINAL, originalBitmap);
        }
        if (largeFile != null && largeFile.exists()) {
            Bitmap largeBitmap = ImageUtils.getCompressBitmapByUri(context, Uri.fromFile(largeFile), 640, 10000);
            if (largeBitmap != null)
                return Pair.create(PhotoShowFragment.PhotoSource.LARGE, largeBitmap);
        }
        // When no file decodes, LARGE with a null bitmap tells the fragment to download the image
        // instead.
        return Pair.create(PhotoShowFragment.PhotoSource.LARGE, null);
    }

}
