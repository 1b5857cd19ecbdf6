/*
 * Output stream wrapper that counts the bytes passed through it and reports the running total to
 * an optional listener after every write, so callers can track upload progress.
 */
package com.dalsalix.messenger.utils.serverLoader;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {

    private CountingListener countingListener;
    private long count;

    public CountingOutputStream(OutputStream out, CountingListener countingListener) {
        super(out);
        this.countingListener = countingListener;
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        count++;
        if (countingListener != null) {
            countingListener.onWriteCount(count);
        }
    }

    // 回调接口，用于间接更新进度条
    public static interface CountingListener {
        void onWriteCount(long count);
    }
    /**
     * Writes the block straight to the wrapped stream instead of using FilterOutputStream's
     * byte-by-byte default, so the count grows by length once and the listener fires once per
     * block.
     */
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        count += length;
        if (countingListener != null) {
            countingListener.onWriteCount(count);
        }
    }
}
