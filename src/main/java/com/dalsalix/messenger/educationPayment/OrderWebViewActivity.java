/*
 * Shows a web page in a WebView, taking its address and optional title from the intent extras
 * link_url and title_content. onCreate inflates the layout and calls initViews, which wires the
 * title bar and the refresh button and then calls initWebView. initWebView configures the
 * settings, installs WebPageClient and posts the first load. While a page loads, WebPageClient
 * switches between the status view and the WebView, and it calls updateErrorView to switch the
 * error layout against the fragment container.
 */
package com.dalsalix.messenger.educationPayment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.NetworkUtilC;

import unnamed.MessageDialog2;

public class OrderWebViewActivity extends BaseAct {
    private WebView webView;
    private String titleText;
    private String linkUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_webview);
        initViews();
    }

    /**
     * 页面开始加载时显示 Loading，加载完成后隐藏；
     * 出错时配合 updateErrorView(errorCode) 方法来控制错误界面。
     */
    private class WebPageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new load shows the status view and hides the WebView. Passing -1 to
            // updateErrorView clears an earlier error screen, but only when the network is
            // available.
            findViewById(R.id.status).setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
            updateErrorView(-1);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This also runs after a failed load, so the WebView becomes visible again even when
            // onReceivedError has shown the error layout.
            findViewById(R.id.status).setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                       final SslError error) {
            // The load waits until the user picks a button. Back hands the error to the base
            // implementation, which cancels the load, and Continue calls proceed on the handler.
            final MessageDialog2.Builder builder = new MessageDialog2.Builder(OrderWebViewActivity.this);
            builder.setTitle(getString(R.string.webview_security_warning_title));
            builder.setMessage(getString(R.string.webview_security_warning_tips));
            builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WebPageClient.super.onReceivedSslError(view, handler, error);
                }
            });
            builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.build().show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any real error code takes the else branch of updateErrorView, so the error layout
            // replaces the fragment whatever the network state.
            updateErrorView(errorCode);
        }
    }
    /**
     * 根据错误码和网络状态切换错误界面与 fragment 的显示。
     * @param errorCode 错误码，小于 0 且网络可用时隐藏错误界面
     */
    private void updateErrorView(int errorCode) {
        // Both conditions must hold to hide the error layout. For example, -1 with no network
        // still shows it, and any code of 0 or more always shows it.
        if (errorCode < 0 && NetworkUtilC.isNetworkAvailable(getApplicationContext())) {
            findViewById(R.id.relayout_error).setVisibility(View.GONE);
            findViewById(R.id.fragment).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.relayout_error).setVisibility(View.VISIBLE);
            findViewById(R.id.fragment).setVisibility(View.GONE);
        }
    }

    /**
     * 初始化界面
     */
    private void initViews(){
        // Either extra may be absent. A missing title leaves the layout's own title text, and an
        // empty link means nothing is ever loaded.
        linkUrl = getIntent().getStringExtra("link_url");
        titleText = getIntent().getStringExtra("title_content");
        if(!TextUtils.isEmpty(titleText)){
            ((TextView) findViewById(R.id.titleTv)).setText(titleText);
        }
        webView = (WebView) findViewById(R.id.webview);

        findViewById(R.id.titleMore).setVisibility(View.GONE);
        findViewById(R.id.titleBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_onRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reload passes through onPageStarted again, which hides the error layout once
                // the network is back.
                webView.reload();
            }
        });
        initWebView();
    }

    private void initWebView(){
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new WebChromeClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }

        // The display-zoom setting needs Honeycomb or later. Turning it off hides the on-screen
        // zoom buttons while pinch zoom stays enabled.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            webView.getSettings().setDisplayZoomControls(false);
        }
        // Posting delays the first load until the view's message queue runs it, after the client
        // and settings above are in place.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(linkUrl)){
                    loadUrl(linkUrl);
                }
            }
        });
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
