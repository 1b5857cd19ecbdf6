/*
 * Singleton file cache that stores byte arrays or stream contents on disk under MD5-derived keys,
 * using DiskLruCache with one value per entry. configure must supply a directory before first use:
 * getDiskCache opens the cache lazily and returns null while the directory is unset or opening
 * fails, so both puts then return false and getCacheFile returns null. Both put methods write only
 * when the key is absent, so an existing entry is not overwritten. getCacheFile maps a URL to its
 * entry's file path without checking that the file exists.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Disk cache keyed by hashed URLs, backed by a lazily opened DiskLruCache.
 */
public final class DiskCache {

    public static Map<String, Bitmap> bitmapCache = new HashMap<>();
    private DiskCache() {
    }

    private static DiskCache instance = new DiskCache();
    private File cacheDirectory;
    /**
     * Default limit of 150 MiB (1024 * 1024 * 150 bytes), used unless configure supplies another.
     */
    private long maxSize = 1024 * 1024 * 150L;

    public static DiskCache getInstance() {
        return instance;
    }

    /**
     * Must run before the first getDiskCache call; once the DiskLruCache is open, later changes to
     * directory or size have no effect because it is not reopened.
     */
    public void configure(File cacheDir, long maxFileSize) {
        this.cacheDirectory = cacheDir;
        maxSize = maxFileSize;
    }

    public File getCacheFile(String url) {
        DiskLruCache diskLruCache = getDiskCache();
        if (diskLruCache != null) {
            String key = hashKey(url);
            try {
                // Builds the path of value index 0, which DiskLruCache names as the key plus ".0";
                // the file is absent if the URL was never cached or has been evicted.
                return new File(diskLruCache.getDirectory(), key + ".0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Cache a byte array.
     *
     * @param url  key of cache
     * @param data input data
     * @return true if success
     */
    public boolean putBytes(String url, byte[] data) {
        DiskLruCache diskLruCache = getDiskCache();
        boolean result = false;
        if (diskLruCache != null) {
            String key = hashKey(url);
            OutputStream outputStream = null;
            try {

                // A non-null snapshot means the key is already stored; nothing is written and the
                // method returns false even though the data is cached.
                DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
                if (snapshot == null) {
                    // DiskLruCache.edit returns null while another edit of the same key is in
                    // progress, which also leaves result false.
                    DiskLruCache.Editor editor = diskLruCache.edit(key);
                    if (editor != null) {
                        outputStream = editor.newOutputStream(0);
                        outputStream.write(data);
                        // commit publishes the entry; the output stream itself is closed in the
                        // finally block.
                        editor.commit();
                        result = true;
                    }
                } else {
                    // already cached: open and close the stored stream
                    snapshot.getInputStream(0).close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        }
        return result;
    }

    /**
     * Cache the input stream.
     * Note: this method will not close the stream
     *
     * @param url         key
     * @param inputStream stream
     * @return true if success
     */
    public boolean putStream(String url, InputStream inputStream) {
        DiskLruCache diskLruCache = getDiskCache();
        boolean result = false;
        if (diskLruCache != null) {
            String key = hashKey(url);
            OutputStream outputStream = null;
            try {

                DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
                if (snapshot == null) {
                    DiskLruCache.Editor editor = diskLruCache.edit(key);
                    if (editor != null) {
                        // If the copy or commit throws, this finally aborts the editor so the
                        // partly written entry is discarded and the key can be edited again.
                        try {
                            outputStream = editor.newOutputStream(0);
                            // Reads inputStream to its end, leaving it positioned there for the
                            // caller.
                            IOUtils.copy(inputStream, outputStream);
                            editor.commit();
                            result = true;
                        } finally {
                            if (!result) {
                                editor.abort();
                            }
                        }
                    }
                } else {
                    // already cached: open and close the stored stream
                    snapshot.getInputStream(0).close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        }
        return result;
    }

    /**
     * The MD5 hex of the URL gives a fixed-length key; if md5Hex yields an empty string, the
     * decimal hashCode of the URL is used instead, a shorter key that different URLs may share.
     */
    private static String hashKey(String url) {
        String key = CryptoUtils2.md5Hex(url);
        if (TextUtils.isEmpty(key)) {
            key = String.valueOf(url.hashCode());
        }
        return key;
    }

    public DiskLruCache getDiskCache() {
        // Lazy open with double-checked locking: the outer check skips the lock once open, and the
        // inner one keeps two threads from both opening the directory.
        if (diskLruCache == null) {
            synchronized (this) {
                if (diskLruCache == null && cacheDirectory != null) {
                    try {
                        // App version 1 and one value per entry; maxSize caps total stored bytes,
                        // and DiskLruCache evicts least recently used entries beyond it.
                        diskLruCache = DiskLruCache.open(cacheDirectory, 1, 1, maxSize);
                    } catch (Exception e) {
                        // A failed open leaves the field null, so the next call tries again.
                        e.printStackTrace();
                    }
                }
            }
        }
        return diskLruCache;
    }

    private DiskLruCache diskLruCache;

}
