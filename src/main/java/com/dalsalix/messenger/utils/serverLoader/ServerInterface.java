package com.dalsalix.messenger.utils.serverLoader;

import java.io.File;
import java.util.Map;

/**
 * 服务器链接接口
 */
public interface ServerInterface {
    /**
     * 向服务器传输参数
     * @param url                    url地址
     * @param params                 参数
     * @param asyncHttpResponseHandler 接收结果监听
     */
    void postHttpToAddress(final String url, final Map<String, String> params, AsyncHttpResponseHandler asyncHttpResponseHandler);

    /**
     * Downloads the resource at uri asynchronously and reports progress, the bytes, or a failure
     * to the listener.
     */
    void downloadFile(final String uri, final ProgressListener progressListener);

    /**
     * 上传文件
     *
     * @param file                   需要上传的文件
     * @param uploadProgressListener 上传文件监听
     */
    void uploadFile(final File file, final UploadProgressListener uploadProgressListener);

    /**
     * 上传图片
     *
     * @param image                  图片文件
     * @param uploadProgressListener 上传进度监听
     */
    void uploadImage(File image, UploadProgressListener uploadProgressListener);

    /**
     * 上传文件
     *
     * @param file                   需要上传的文件
     * @param uploadProgressListener 上传文件监听
     */
    void uploadFileToQiniu(final File file, final UploadProgressListener uploadProgressListener);
}
