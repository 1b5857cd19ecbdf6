/*
 * Reports how much room the heap has left and how many bytes a bitmap's pixels take, with 0 for a
 * null bitmap.
 */
package com.dalsalix.messenger.utils;

import android.graphics.Bitmap;

public class MemoryUtil {

    /**
     * The bytes the heap can still grow by.
     */
    public static long getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        // For example, max 256MB, total 100MB and free 20MB mean 80MB used, which leaves 176MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public static int getBitmapMemory(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getByteCount();
    }
}
