/*
 * Callbacks for a load's start, progress with total, byte result and failure.
 */
package com.dalsalix.messenger.utils.serverLoader;

public interface ProgressListener {
    void startLoading();

    void onProgressLoading(int progress, long total);

    void successLoaded(byte[] result);

    void failureLoad(Throwable throwable);
}
