// Stand-in for the Tencent X5 WebChromeClient: title and progress callbacks passed on from the platform WebView.
package com.tencent.smtt.sdk;

public class WebChromeClient {
    public void onReceivedTitle(WebView view, String title) {
    }

    public void onProgressChanged(WebView view, int newProgress) {
    }
}
