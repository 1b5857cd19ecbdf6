/*
 * Provides a web screen for subclasses to extend: onCreate binds the title bar, heading, web view
 * and the back and close buttons, and a subclass then calls loadWebPage with its own clients and
 * optional script bridge. loadWebPage sets up the view and queues the load. loadUrl2 then shows or
 * hides the title bar from the URL's titlebarVisible parameter before loading the page. Because
 * loadWebPage and loadUrl2 use views bound in onCreate, onCreate must run first.
 */
package com.dalsalix.messenger.web;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.PackageUtils;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class WebBaseAct extends BaseAct implements View.OnClickListener {

    private RelativeLayout titleBar;
    protected TextView titleText;// 标题的文本框
    public WebView webView;// 网页视图

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);

        titleBar = ((RelativeLayout) findViewById(R.id.title_bar));
        titleText = ((TextView) findViewById(R.id.localTitle4Web));
        // Set here, so that a subclass's bridge, built before loadWebPage, gets the view.
        webView = (WebView) findViewById(R.id.webview);
        findViewById(R.id.back4Web).setOnClickListener(this);
        findViewById(R.id.closeWebTv).setOnClickListener(this);
    }

    /**
     * 加载网页
     *
     * @param url               网页地址
     * @param webViewClient     当浏览器相应WebView的事件发生变化的时候通知
     * @param webChromeClient   当浏览器相应JS的事件发生变化的时候通知
     * @param javascriptBridge  android向js提供的功能
     * @param javaScriptFiledId js中访问该对象所用的名称
     */
    @SuppressLint("NewApi")
    public void loadWebPage(final String url, WebViewClient webViewClient,
                            WebChromeClient webChromeClient, Object javascriptBridge,
                            String javaScriptFiledId) {
        webView = (WebView) findViewById(R.id.webview);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);// 启用js功能
        ws.setAllowFileAccess(true);// 设置可以允许文件流操作
        ws.setDefaultTextEncodingName("utf-8");// 设置默认网页的编码
        ws.setSupportZoom(true);// 支持缩放
        ws.setBuiltInZoomControls(true);// ，设置可以显示缩放按钮
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);// 适配大屏
        // 允许js向原生出发某个事件
        if (javascriptBridge != null) {
            ws.setJavaScriptEnabled(true);// 打开js开关
            // Page scripts reach the bridge under the name javaScriptFiledId, and a null bridge
            // adds no interface.
            webView.addJavascriptInterface(javascriptBridge, javaScriptFiledId);//允许js能够调用原生提供的功能
        }
        webView.setWebViewClient(webViewClient);// webview的client
        webView.setWebChromeClient(webChromeClient);// webview的chrome client
        if (Build.VERSION.SDK_INT >= 11) {
            // Pinch zoom stays on through the built-in controls, while the on-screen zoom buttons
            // are hidden.
            webView.getSettings().setDisplayZoomControls(false);// 隐藏缩放控件，android3.0以上
        }
        // Appends a space, XM/ and the app's version name to the default agent, which the server
        // then sees on each request.
        String androidAgent = webView.getSettings().getUserAgentString() + " XM/"
                + PackageUtils.getVersionName(getApplicationContext());
        webView.getSettings().setUserAgentString(androidAgent);

        webView.post(new Runnable() {
            @Override
            public void run() {
                // This runs later on the UI thread, and a null or empty url loads nothing and
                // leaves the title bar as it is.
                if (!TextUtils.isEmpty(url)) {
                    loadUrl2(url);
                }
            }
        });
    }

    /**
     * 加载url
     */
    private void loadUrl2(String url) {

        Uri uri = Uri.parse(url);
        // A missing parameter gives null, which isFlagOn treats as off, so the bar shows only when
        // the URL asks for it.
        String titlebarVisible = uri.getQueryParameter("titlebarVisible");// 是否显示标题栏
        if (isFlagOn(titlebarVisible)) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl(url);// 加载网页
    }

    private boolean isFlagOn(String value) {
        // Only the exact string 1 counts, so 0, true, 1 with spaces and null all return false.
        return value != null && value.equals("1");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back4Web) {
            WebView mWebView = (WebView) findViewById(R.id.webview);
            // Back first steps through the view's history and closes the screen only when there is
            // none, while close always finishes at once.
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        } else if (v.getId() == R.id.closeWebTv) {
            finish();
        }
    }

}
