package com.dalsalix.base.download;

import java.io.File;

/**
 * Progress and outcome of one download, keyed by its url.
 */
public interface DownloadCallback {

    /**
     * Reports the saved file rather than its url.
     */
    void onProgress(String url, int progress);

    void onCompleted(File file);

    void onFailed(String url);
}
