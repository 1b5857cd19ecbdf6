// Stand-in for the Tencent X5 SslErrorHandler, answering the platform WebView's certificate error.
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    void cancel();
}
