// Stand-in for the renamed image-loader library (display into views) and the renamed cloud upload manager (upload(...)); loads from http(s) urls and files, uploads to the app's upload url.
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.dalsalix.messenger.AppGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Decodes pictures from http(s) urls or file paths on a worker pool, which has three threads when
 * made by getInstance. Decoded bitmaps stay in an 8 MB in-memory LRU cache that is keyed by url
 * and counted in bytes. displayImage results are posted back to the main thread. loadBitmaps and
 * upload call back on the worker thread, and loadBitmap decodes on the caller's thread. With a
 * decode size, load doubles inSampleSize while both halved sides still reach it: 4000x3000 decoded
 * for 1000x1000 gets a sample of 2.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final ExecutorService workers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader(null);
        }
        return instance;
    }

    public ImageLoader(ImageLoaderConfig config) {
        workers = Executors.newFixedThreadPool(config == null ? 3 : config.threadCount);
    }

    public void displayImage(String url, ImageView view) {
        displayImage(url, view, null);
    }

    /**
     * Shows the loading picture, then the loaded one, or the fail picture (the empty one for an
     * empty url).
     */
    public void displayImage(final String url, final ImageView view, final DisplayOptions options) {
        if (url == null || url.length() == 0) {
            if (options != null && options.emptyRes != 0) {
                view.setImageResource(options.emptyRes);
            }
            return;
        }
        Bitmap cached = memory.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (options != null && options.loadingRes != 0) {
            view.setImageResource(options.loadingRes);
        }
        workers.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, options);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        } else if (options != null && options.failRes != 0) {
                            view.setImageResource(options.failRes);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads url and hands the picture to listener, which shows it itself.
     */
    public void displayImage(View view, final String url, final ImageLoadListener listener) {
        listener.onLoadingStarted(null);
        workers.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            listener.onLoadingComplete(bitmap);
                        } else {
                            listener.onLoadingFailed(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads on the calling thread; null when the picture can't be had.
     */
    public Bitmap loadBitmap(String url) {
        return load(url, null);
    }

    public void loadBitmaps(final ArrayList<String> urls, final DisplayOptions options, final BitmapsLoadedCallback callback) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Bitmap> bitmaps = new ArrayList<>();
                for (String url : urls) {
                    Bitmap bitmap = load(url, options);
                    int stand = options == null ? 0 : url == null || url.length() == 0 ? options.emptyRes : options.failRes;
                    if (bitmap == null && stand != 0) {
                        bitmap = BitmapFactory.decodeResource(AppGlobals.appContext.getResources(), stand);
                    }
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                }
                callback.onBitmapsLoaded(bitmaps);
            }
        });
    }

    private Bitmap load(String url, DisplayOptions options) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Bitmap cached = memory.get(url);
        if (cached != null) {
            return cached;
        }
        byte[] bytes;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            bytes = HttpUtils.getBytes(url);
        } else {
            bytes = FileUtils2.readFileBytes(url.startsWith("file://") ? url.substring(7) : url);
        }
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        if (options != null && options.width > 0 && options.height > 0) {
            decode.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            int sample = 1;
            while (decode.outWidth / (sample * 2) >= options.width && decode.outHeight / (sample * 2) >= options.height) {
                sample *= 2;
            }
            decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (bitmap != null) {
            memory.put(url, bitmap);
        }
        return bitmap;
    }

    public void upload(File file, String key, String token, UploadCallback callback, UploadRequest request) {
        upload(FileUtils2.readFileBytes(file.getPath()), key, token, callback, request);
    }

    public void upload(String path, String key, String token, UploadCallback callback, UploadRequest request) {
        upload(FileUtils2.readFileBytes(path), key, token, callback, request);
    }

    /**
     * Posts the bytes under key with the upload token to the app's upload url; the callback gets
     * the key back when the server took it, and null when not.
     */
    public void upload(final byte[] data, final String key, final String token, final UploadCallback callback, final UploadRequest request) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                UploadInfo info = new UploadInfo();
                JSONObject body = null;
                if (data != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("key", key);
                    params.put("token", token);
                    try {
                        okhttp3.Response response = HttpUtils.uploadBytes(ApiUrls.getInstance().getXsUploadUrl(), data, "application/octet-stream", params, null);
                        if (response != null) {
                            info.statusCode = response.code();
                            String text = response.body().string();
                            body = text.length() > 0 ? new JSONObject(text) : new JSONObject();
                        }
                    } catch (Exception e) {
                        info.error = e.toString();
                    }
                }
                if (info.isOK() && request != null && request.progress != null) {
                    request.progress.onProgress(key, 1.0);
                }
                callback.onUploaded(info.isOK() ? key : null, info, body);
            }
        });
    }
}
