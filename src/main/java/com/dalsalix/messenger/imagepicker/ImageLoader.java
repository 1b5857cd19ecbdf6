/*
 * Loads images into ImageView widgets through two caches: a bitmap LruCache in memory, checked on
 * the calling thread, and a DiskCache read by a background BitmapBindTask. Callers share one
 * instance from getInstance; loadBitmap runs init itself while the memory cache is null, and
 * release clears the state so that the next loadBitmap starts again. On a memory miss the task
 * decodes from the disk-cache file or from the source URI, fills both caches, and sets the bitmap
 * on the view unless it was cancelled.
 */
package com.dalsalix.messenger.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.MemoryUtil;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.DiskCache;

@SuppressWarnings("rawtypes")
public class ImageLoader {

    /**
     * Numbers the pool threads from 1, so they are named "BitmapBindTask #1", "BitmapBindTask #2"
     * and so on.
     */
    private AtomicInteger threadCounter;
    private Executor executor;
    private LruCache<String, Bitmap> bitmapCache;
    private DiskCache diskCache;
    private Context context;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    public static volatile ImageLoader instance = null;

    public static ImageLoader getInstance() {
        if (ImageLoader.instance == null) {
            synchronized (ImageLoader.class) {
                if (ImageLoader.instance == null) {
                    ImageLoader.instance = new ImageLoader();
                }
            }
        }

        return ImageLoader.instance;
    }

    protected ImageLoader() {
    }

    public void init(final Context context) {
        // Keeps the application context, so the shared instance holds no activity.
        this.context = context.getApplicationContext();

        threadCounter = new AtomicInteger(1);
        // Up to five decodes run at once on API 11 and above; further tasks wait in the pool's
        // queue.
        executor = Executors.newFixedThreadPool(5, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "BitmapBindTask #" + threadCounter.getAndIncrement());
            }
        });
        // The budget is one thirty-second of the maximum heap: a 256 MB heap gives 8,388,608, and
        // sizeOf must count in the same unit as this figure.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 32);

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return measureBitmap(key, bitmap);
            }

            protected int measureBitmap(String key, Bitmap bitmap) {
                return MemoryUtil.getBitmapMemory(bitmap);
            }
        };
        diskCache = DiskCache.getInstance();
    }

    public AsyncTask loadBitmap(ImageView imageView, Uri uri, int viewWidth, int viewHeight) {
        // Covers a call made before init or after release, both of which leave the memory cache
        // null.
        if (bitmapCache == null)
            init(AppGlobals.appContext);

        // This key must match the one built in decodeBitmap, or bitmaps the tasks cache here are
        // never found.
        Bitmap b = bitmapCache.get(uri.buildUpon().toString());
        BitmapBindTask task = null;
        if (b != null) {
            imageView.setImageBitmap(b);
        } else {
            task = new BitmapBindTask(context, bitmapCache, diskCache, imageView, uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(executor, viewWidth, viewHeight);
            } else {
                task.execute(viewWidth, viewHeight);
            }
        }
        // Null when the memory cache already had the bitmap, so callers must check for null before
        // cancelling.
        return task;
    }

    public void release() {
        diskCache = null;
        bitmapCache.evictAll();
        bitmapCache = null;
        threadCounter = null;
        // shutdown cancels nothing, and queued tasks still run with the cache references they were
        // given.
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
        executor = null;
        context = null;
    }

    private static class BitmapBindTask extends AsyncTask<Integer, Void, Bitmap> {

        private final Context context;
        private final LruCache<String, Bitmap> cache;
        private final DiskCache diskCache;
        private final ImageView imageView;
        private final Uri uri;

        public BitmapBindTask(Context context, LruCache<String, Bitmap> cache, DiskCache diskCache, ImageView imageView, Uri uri) {
            this.context = context;
            this.cache = cache;
            this.diskCache = diskCache;
            this.imageView = imageView;
            this.uri = uri;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            return decodeBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        /**
         * Expects the width and then the height, in the order loadBitmap passes them; a disk-cache
         * file is tried before the source URI.
         */
        protected Bitmap decodeBitmap(Integer... viewSize) {
            String cacheKey = uri.buildUpon().toString();
            Bitmap result = null;

            File cacheFile = diskCache.getCacheFile(cacheKey);
            if (cacheFile != null && cacheFile.exists()) {
                result = ImageUtils.getCompressBitmapByUri2(context, Uri.fromFile(cacheFile), viewSize[0], viewSize[1]);
            }

            if (result == null) {
                result = ImageUtils.getCompressBitmapByUri2(context, uri, viewSize[0], viewSize[1]);

                if (result != null) {
                    // Only a bitmap decoded from the source URI is written to disk; a disk-cache
                    // hit goes to the memory cache alone.
                    diskCache.putBytes(cacheKey, ImageUtils.bitmapToByteArray(result, 100));
                    cache.put(cacheKey, result);
                }
            } else {
                cache.put(cacheKey, result);
            }
            return result;
        }

        protected void showBitmap(Bitmap bitmap) {
            // A cancelled task leaves the view untouched; a null result is still set, which clears
            // the view.
            if (!isCancelled()) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
