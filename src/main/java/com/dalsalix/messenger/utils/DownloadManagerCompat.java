/*
 * Each download gets an id from a counter starting at 1 and a new thread. The thread is recorded
 * in the running map until the download finishes, fails or is cancelled. The map is shared by
 * callers and workers, and every access locks it. Cancelling removes the id and interrupts the
 * thread; the worker checks the map before each chunk write and when it catches an exception, so a
 * cancelled download reports nothing after that. The file name is derived from the url alone by
 * md5Hex, so downloading the same url again writes the same file.
 */
package com.dalsalix.messenger.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import unnamed.CryptoUtils2;
import unnamed.HttpUtils;

/**
 * Downloads a url into the app's cache folder on a thread of its own and reports start, progress,
 * completion (with the file's uri), failure (the HTTP code, or -1) and timeout to the request's
 * listener on the main thread.
 */
public class DownloadManagerCompat {

    public interface DownloadListener {
        void onStart(long id);

        void onProgress(long id, int soFar, int total);

        void onComplete(long id, String localUri);

        void onFailed(long id, int errorCode);

        void onTimeout(long id);
    }

    public static class Request {
        final Uri source;
        final DownloadListener listener;
        boolean notifyWhileDownloading = true;
        boolean notifyWhenDownloaded = true;

        public Request(Uri source, DownloadListener listener) {
            this.source = source;
            this.listener = listener;
        }

        public Request showNotificationOnDownloading(boolean show) {
            notifyWhileDownloading = show;
            return this;
        }

        public Request showNotificationOnDownloaded(boolean show) {
            notifyWhenDownloaded = show;
            return this;
        }
    }

    private static DownloadManagerCompat instance;

    private final File folder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<Long, Thread> running = new HashMap<>();

    private DownloadManagerCompat(Context context) {
        folder = new File(context.getCacheDir(), "downloads");
    }

    public static synchronized DownloadManagerCompat getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so the long-lived singleton does not hold on to an
            // Activity passed in.
            instance = new DownloadManagerCompat(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The id of the download, or -1 when the source is not an http(s) url.
     */
    public long download(final Request request) {
        String scheme = request.source.getScheme();
        // A null scheme or any other scheme, such as file or content, is refused before an id or
        // thread is used.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return -1;
        }
        // Ids start at 1, so they never equal the -1 refusal.
        final long id = nextId.getAndIncrement();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(id, request);
            }
        });
        // The id is registered before the thread starts. Otherwise the worker could find it
        // missing, take the download as cancelled and stop at the first chunk.
        synchronized (running) {
            running.put(id, thread);
        }
        thread.start();
        return id;
    }

    public void cancelDownload(long id) {
        Thread thread;
        synchronized (running) {
            // Removing the id is what the worker treats as cancellation; an unknown or finished id
            // does nothing.
            thread = running.remove(id);
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    private boolean cancelled(long id) {
        synchronized (running) {
            return !running.containsKey(id);
        }
    }

    private void fetch(final long id, final Request request) {
        final DownloadListener listener = request.listener;
        // onStart is posted before the request is made. All callbacks go to the same main-thread
        // queue, so it reaches the listener first.
        post(new Runnable() {
            public void run() {
                listener.onStart(id);
            }
        });
        try {
            Response response = HttpUtils.execute(new okhttp3.Request.Builder().url(request.source.toString()).build());
            if (!response.isSuccessful()) {
                final int code = response.code();
                response.close();
                finish(id);
                post(new Runnable() {
                    public void run() {
                        listener.onFailed(id, code);
                    }
                });
                return;
            }
            folder.mkdirs();
            final File file = new File(folder, CryptoUtils2.md5Hex(request.source.toString()));
            // contentLength is -1 when the server sends no length, so total can be -1 in every
            // progress call.
            final int total = (int) response.body().contentLength();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int soFar = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancelled download stops here with no callback. The finally block still
                    // closes both streams, and the part written so far stays in the file.
                    if (cancelled(id)) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    soFar += n;
                    final int done = soFar;
                    post(new Runnable() {
                        public void run() {
                            listener.onProgress(id, done, total);
                        }
                    });
                }
            } finally {
                out.close();
                in.close();
            }
            finish(id);
            post(new Runnable() {
                public void run() {
                    listener.onComplete(id, Uri.fromFile(file).toString());
                }
            });
        } catch (final Exception e) {
            // Interrupting a cancelled thread may end its read with an exception, so that case
            // stays silent instead of reporting a failure.
            if (cancelled(id)) {
                return;
            }
            finish(id);
            post(new Runnable() {
                public void run() {
                    // A socket timeout goes to onTimeout; any other exception, including a file
                    // error, reports failure code -1.
                    if (e instanceof SocketTimeoutException) {
                        listener.onTimeout(id);
                    } else {
                        listener.onFailed(id, -1);
                    }
                }
            });
        }
    }

    private void finish(long id) {
        synchronized (running) {
            running.remove(id);
        }
    }

    private void post(Runnable runnable) {
        main.post(runnable);
    }
}
