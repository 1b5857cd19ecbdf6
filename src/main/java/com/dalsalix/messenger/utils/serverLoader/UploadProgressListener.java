package com.dalsalix.messenger.utils.serverLoader;

/**
 * 上传文件时的进度监听
 */
public interface UploadProgressListener {
    /**
     * 上传中
     *
     * @param progress : 进度值
     */
    void onProgressLoading(int progress);

    /**
     * 上传成功
     */
    void successLoaded(String data);

    /**
     * 上传失败
     */
    void failureLoad(Throwable t);
}
