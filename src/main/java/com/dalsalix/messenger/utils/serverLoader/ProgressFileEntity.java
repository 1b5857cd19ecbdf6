/*
 * File upload entity that reports percent sent. writeTo wraps the target stream in a
 * CountingOutputStream, and each byte count it reports is turned into a percentage for the
 * optional ProgressListener nested here.
 */
package com.dalsalix.messenger.utils.serverLoader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class ProgressFileEntity extends FileEntity {
    private ProgressListener progressListener;

    public ProgressFileEntity(File file, String contentType) {
        super(file, contentType);
    }

    public void setProgressListener(ProgressListener progressListener){
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        super.writeTo(new CountingOutputStream(outStream, new CountingOutputStream.CountingListener() {
            @Override
            public void onWriteCount(long count) {
                // 将进度转发到另外的监听接口
                if (progressListener != null) {
                    // Percent is bytes written times 100 divided by the file length, rounded down;
                    // 512 of 2048 bytes gives 25.
                    int progress =(int)(count * 100 / getContentLength());
                    progressListener.onProgress(progress);
                }
            }
        }));
    }

    // 自定义进度条回调接口
    public interface ProgressListener {
        void onProgress(int progress);
    }
}
