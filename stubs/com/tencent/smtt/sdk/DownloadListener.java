// Stand-in for the Tencent X5 DownloadListener, called when the platform WebView meets a download.
package com.tencent.smtt.sdk;

public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
