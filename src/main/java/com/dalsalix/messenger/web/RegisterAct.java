/*
 * Shows the registration web page with the title bar hidden, uses the page's own title as the
 * heading, and keeps links to the configured web host inside the view while a link to any other
 * host goes to an outside app.
 */
package com.dalsalix.messenger.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dttpay.jiaofutong.R;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import unnamed.EnvManager;

public class RegisterAct extends WebBaseAct implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A titlebarVisible value of 0 makes the base screen hide the title bar, because only
        // exactly 1 shows it.
        String url = EnvManager.getEnvConfig().getWebUrl() + "titlebarVisible=0";
        loadWebPage(url, new PageViewClient(), new TitleChromeClient(), new WebJsBridge(
                RegisterAct.this, webView, ""), "JavaScriptInterface");
    }


    private class TitleChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // An empty or null title leaves the previous heading in place.
            if (!TextUtils.isEmpty(title)) {
                titleText.setText(title);
            }
        }
    }

    private class PageViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // This runs on every finished load, so the view is made visible again after each page,
            // not just the first.
            super.onPageFinished(view, url);
            ((WebView) findViewById(R.id.webview)).setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The bridge is for the register site alone: a link to another host opens in the browser.
            Uri target = Uri.parse(url);
            if (!TextUtils.equals(target.getHost(), Uri.parse(EnvManager.getEnvConfig().getWebUrl()).getHost())) {
                startActivity(new Intent(Intent.ACTION_VIEW, target));
                // Returning true stops the WebView from loading the link itself, and two null
                // hosts count as equal, so such a link stays inside.
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

    }

}
