package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * 文件读写、目录和缓存大小的工具方法
 */
public class FileUtils2 {

    public static boolean fileExists(String path) {
        // A null path gives false.
        return path != null && new File(path).exists();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void createParentDirs(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is ignored; a failure shows up as an IOException when the file is
            // opened.
            parent.mkdirs();
        }
    }

    public static void createFileWithBytes(String path, byte[] bytes) throws IOException {
        createParentDirs(path);
        // An existing file is overwritten.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(bytes);
        } finally {
            // Closed in finally, so a failed write still releases the file.
            out.close();
        }
    }

    /**
     * Null when the file can't be read.
     */
    public static byte[] readFileBytes(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads to the end in 8 KB pieces; the whole file is held in memory.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing file and a read error both give null, so callers can't tell them apart.
            return null;
        }
    }

    /**
     * The file's text (UTF-8), or null when it can't be read.
     */
    public static String readTextFile(String path) {
        byte[] bytes = readFileBytes(path);
        // Malformed UTF-8 becomes U+FFFD rather than failing.
        return bytes == null ? null : new String(bytes, java.nio.charset.Charset.forName("UTF-8"));
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles is null for a plain file, so a file goes straight to delete. A folder is
        // emptied first because a folder with contents can't be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Moves the file at path to newName (a path; its caller makes the folder first).
     */
    public static boolean renameFile(String path, String newName) {
        File file = new File(path);
        // Returns false without moving anything when the target's folder is missing.
        return file.renameTo(new File(newName));
    }

    /**
     * The file path of a file: or content: uri; null when a content uri has no file behind it.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only providers that fill the DATA column yield a path; otherwise path stays null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * The folder name under the app's external files folder, made if missing; ends with "/".
     */
    public static String getExternalDir(Context context, String name) {
        File dir = new File(getExternalFilesPath(context), name);
        // mkdirs returns false for a folder that already exists, so its result is not used.
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    /**
     * The folder name under the app's private files folder, made if missing; null when it can't be made.
     */
    public static String getPrivateDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // exists is checked first because mkdirs returns false for a folder that is already there.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir.getPath() + "/";
    }

    /**
     * The app's external files folder, or its private one when there is no external storage.
     */
    public static String getExternalFilesPath(Context context) {
        // getExternalFilesDir can return null even while storage is mounted; the private folder is
        // used then.
        File dir = isExternalStorageMounted() ? context.getExternalFilesDir(null) : null;
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    /**
     * A byte count as "512B", "1.5KB", "2.25MB" or "1.1GB".
     */
    public static String formatSize(long size) {
        // Up to two decimals with trailing zeros dropped, in the default locale: 1536 gives
        // "1.5KB" and 2359296 gives "2.25MB".
        DecimalFormat format = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG keeps no alpha channel; quality runs from 0 to 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * The size of the app's cache folders, formatted as by formatSize.
     */
    public static String getCacheSize(Context context) {
        long size = folderSize(context.getCacheDir());
        // The external cache is counted only when mounted, as clearCache only clears it then.
        if (isExternalStorageMounted()) {
            size += folderSize(context.getExternalCacheDir());
        }
        return formatSize(size);
    }

    public static void clearCache(Context context) {
        // Only the folders' contents are deleted; the cache folders themselves stay.
        deleteChildren(context.getCacheDir());
        if (isExternalStorageMounted()) {
            deleteChildren(context.getExternalCacheDir());
        }
    }

    private static void deleteChildren(File dir) {
        // getExternalCacheDir can be null, and listFiles is null for a missing folder or a read
        // error.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // Folders add no bytes of their own; only file lengths are summed.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }
}
