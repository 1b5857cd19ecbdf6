/*
 * Hosts a web page inside an activity, loaded from an intent URL or from an inline HTML string,
 * and routes the page's navigations to other screens, external apps or the WebView itself.
 * initWebView configures the WebView and defers the first load to loadUrl3, which sets title-bar
 * visibility and tracks the current URL. PageViewClient checks every navigation: it toggles the
 * JavaScript bridge by host, closes or redirects on special URLs, and parses "sms" links into
 * static fields. A broadcast then starts a background POST, and resultHandler turns the reply into
 * a sign-in redirect plus an SMS, or into an error dialog.
 */
package com.dalsalix.messenger.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.IMEUtils;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.account.IMESignInWindowControllerFlavor;
import com.dalsalix.messenger.utils.DevUtilC;
import com.dalsalix.messenger.utils.NetworkUtilC;
import com.dalsalix.messenger.utils.PackageUtils;
import com.dalsalix.messenger.utils.ReflactUtils;
import com.dalsalix.messenger.utils.ToastAlone;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.ContactUtils;
import unnamed.HttpUtils;
import unnamed.MessageDialog2;
import unnamed.PaymentEvents;
import unnamed.Subscribe;

/**
 * Also serves as the click listener for its title-bar buttons and as the download listener for the
 * WebView.
 */
public class WebViewActivity extends BaseAct implements View.OnClickListener, DownloadListener {
    /**
     * Static, so every instance shares these; they are written by onPageStarted when it parses an
     * "sms" URL and read later by requestSmsRunnable on a worker thread and by the delayed SMS
     * send.
     */
    public static String smsMobile = null;
    public static String smsMessage = null;
    public static String childName = null;
    public static String parentName = null;
    public static String smsToken = null;
    private String linkUrl;
    private String mobile;
    private String deviceId;
    private String pageTitle;
    /**
     * uriScheme comes from resources, and chatUrl, profileUrl and closeUrl are built from it in
     * onCreate; shouldOverrideUrlLoading compares navigations against them by prefix.
     */
    public String uriScheme;
    public String chatUrl;
    public String profileUrl;
    public String closeUrl;
    private TextView titleView;
    /**
     * Starts as "", but onCreate overwrites it with getStringExtra, which gives null when the
     * extra is absent; the value is handed to WebJsBridge unchanged.
     */
    String imeEntry = "";
    private RelativeLayout titleBar;

    /**
     * Reads launch extras before inflating the layout, because initWebView and loadUrl3 depend on
     * isHtmlContent, linkUrl and pageTitle being set already.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mobile = bundle.getString("mobile");
            deviceId = bundle.getString("deviceId");
        }
        // Inline HTML and a link are exclusive: when isHtmlContent is true, linkUrl and imeEntry
        // are not read and keep their defaults.
        isHtmlContent = getIntent().getBooleanExtra("isHtmlContent", false);
        if (isHtmlContent) {
            htmlContent = getIntent().getStringExtra("htmlContent");
        } else {
            linkUrl = getIntent().getStringExtra("link_url");
            imeEntry = getIntent().getStringExtra("imeEntry");
        }
        pageTitle = getIntent().getStringExtra("title");
        uriScheme = getString(R.string.internal_uri_scheme);
        chatUrl = uriScheme + "://www.chat-service.example/chat";
        profileUrl = uriScheme + "://www.chat-service.example/profile";
        closeUrl = uriScheme + "://www.chat-service.example/close";
        setContentView(R.layout.act_webview);

        // The resolved URL also fixes trustedHost inside initWebView, so the first page's host
        // decides where the bridge stays attached.
        initWebView(ContactUtils.resolveUrl(linkUrl));
    }

    /**
     * Order matters here: the refresh receiver is registered before any page can fire an "sms"
     * navigation, and jsBridge and trustedHost are assigned before the first load, since
     * updateJsBridge reads both.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(11)
    private void initWebView(final String url) {
        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        titleView = (TextView) findViewById(R.id.localTitle4Web);
        if (!TextUtils.isEmpty(pageTitle)) {
            titleView.setText(pageTitle);
        }
        registerRefreshReceiver();
        ((TextView) findViewById(R.id.tv_onRefresh)).setOnClickListener(this);
        WebView mWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        mWebView.setDownloadListener(this);
        mWebView.setWebViewClient(new PageViewClient());
        mWebView.setWebChromeClient(new PageChromeClient());
        jsBridge = new WebJsBridge(WebViewActivity.this, mWebView, imeEntry);
        trustedHost = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        mWebView.addJavascriptInterface(jsBridge, "JavaScriptInterface");
        // 隐藏
        mWebView.getSettings().setDisplayZoomControls(false);
        // Appends " XM/" and the app's version name to the default user agent; for example,
        // version 2.1 gives "... XM/2.1".
        String ua = mWebView.getSettings().getUserAgentString();
        mWebView.getSettings().setUserAgentString(ua + " XM/" + PackageUtils.getVersionName(this));
        // Posting defers the first load until the view has been attached and laid out. The guard
        // skips the load when there is neither a URL nor inline HTML.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(url) || isHtmlContent) {
                    loadUrl3(url);
                }
            }
        });
        findViewById(R.id.back4Web).setOnClickListener(this);
        findViewById(R.id.closeWebTv).setOnClickListener(this);
    }


    /**
     * Finishes this activity after starting the sign-in screen, so pressing back from sign-in does
     * not return to the page.
     */
    private void openSignIn() {
        Intent intent = new Intent(this, IMESignInWindowControllerFlavor.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Serves both the first load and in-page navigations that shouldOverrideUrlLoading reroutes
     * here; each call recomputes title-bar visibility from the new URL.
     */
    private void loadUrl3(String url) {
        String titlebarVisible = Uri.parse(url).getQueryParameter("titlebarVisible");
        // The forceShowTitle extra takes priority; otherwise only titlebarVisible=1 in the query
        // shows the bar, and any other value, or no value, hides it.
        if (getIntent().getBooleanExtra("forceShowTitle", false)) {
            titleBar.setVisibility(View.VISIBLE);
        } else if (isTitleBarVisible(titlebarVisible)) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
        if (isHtmlContent) {
            WebView webView = (WebView) findViewById(R.id.webview);
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
            // Clearing the flag means the inline HTML is loaded only once; any later call to
            // loadUrl3 loads a real URL.
            isHtmlContent = false;
        } else {
            // For the edu-charge page, hasWebNav=0 is added with "?" or "&" as needed:
            // "...index.html?entry=a" becomes "...index.html?entry=a&hasWebNav=0", and a URL with
            // no query gets "?hasWebNav=0".
            if (url.contains("https://pay.chat-service.example/edu-charge-h5/index.html")) {
                String urls = url.contains("?") ? "&hasWebNav=0" : "?hasWebNav=0";
                ((WebView) findViewById(R.id.webview)).loadUrl(url + urls);
                this.currentUrl = url + "&hasWebNav=0";
            } else {
                ((WebView) findViewById(R.id.webview)).loadUrl(url);
                this.currentUrl = url;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebView mWebView = (WebView) findViewById(R.id.webview);
        if (mWebView != null) {
            // The WebView's own onResume and onPause are reached by reflection with exceptions
            // suppressed, so a missing method does not crash the lifecycle call.
            ReflactUtils.reflactInvokeNoException(mWebView, "onResume", null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebView mWebView = (WebView) findViewById(R.id.webview);
        if (mWebView != null) {
            ReflactUtils.reflactInvokeNoException(mWebView, "onPause", null, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerRefreshReceiver in initWebView; the receiver is unregistered on every
        // destroy.
        unregisterReceiver(refreshReceiver);
    }

    /**
     * The return value reports whether the default back handling consumed the key; a back step
     * taken inside the WebView returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean canGoForward = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebView mWebView = (WebView) findViewById(R.id.webview);
            // A non-empty deviceId sends back presses to sign-in, which finishes this activity,
            // whatever the page history holds.
            if (!TextUtils.isEmpty(deviceId)) {
                openSignIn();
                canGoForward = super.onKeyDown(keyCode, event);
            } else {
                if (mWebView.canGoBack()) {
                    goBackInWebView(mWebView);
                } else {
                    canGoForward = super.onKeyDown(keyCode, event);
                }
            }

        } else {
            canGoForward = super.onKeyDown(keyCode, event);
        }
        return canGoForward;
    }

    private class PageChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // An empty page title keeps whatever title is already shown, such as the one from the
            // intent's "title" extra.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
            hideKeyboard();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Looks up the progress bar on each callback; onPageStarted and onPageFinished show
            // and hide it.
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.webProgress);
            progressBar.setProgress(newProgress);
        }
    }

    private class PageViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs on every page start, including redirects that never reach
            // shouldOverrideUrlLoading, so the bridge follows the host actually being loaded.
            updateJsBridge(view, url);
            findViewById(R.id.webProgress).setVisibility(View.VISIBLE);
            hideKeyboard();
            // Passing -1 resets the error view at each start: it is hidden if the network is up
            // and shown if not, until onReceivedError reports a code.
            updateErrorView(-1);
            // Loading of the SMS-send endpoint is stopped here, while the branches below still run
            // for the same URL.
            if (url.startsWith(ApiUrls.getInstance().getSmsSendUrl())) {
                view.stopLoading();
            }
            // The close-scheme URL sends the user to sign-in and ends this page.
            if (url.startsWith(ApiUrls.getInstance().getCloseSchemeUrl())) {
                startActivity(new Intent(WebViewActivity.this, IMESignInWindowControllerFlavor.class));
                finish();
            } else if (url.startsWith("sms")) {
                // Fields are matched by position, not by name: after splitting on "&", index 0 is
                // skipped and indexes 1 to 5 must be mobile, childName, parentName, token and
                // message, in that order.
                String[] parameters = url.split("\\&");
                try {
                    // Each value is taken by cutting off the length of its expected prefix;
                    // "mobile=100" yields "100". The three text fields are also URL-decoded as
                    // UTF-8.
                    smsMobile = parameters[1].substring("mobile=".length(), parameters[1].length());
                    childName = URLDecoder.decode(parameters[2].substring("childName=".length(), parameters[2].length()), "utf-8");
                    parentName = URLDecoder.decode(parameters[3].substring("parentName=".length(), parameters[3].length()), "utf-8");
                    smsToken = parameters[4].substring("token=".length(), parameters[4].length());
                    smsMessage = URLDecoder.decode(parameters[5].substring("message=".length(), parameters[5].length()), "utf-8");
                    // Reached only when all five fields parsed. Too few parts throw, and the empty
                    // catch drops the link, so no broadcast and no request are made.
                    sendRefreshBroadcast();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!TextUtils.isEmpty(view.getTitle())) {
                titleView.setText(view.getTitle());
            }
            findViewById(R.id.webProgress).setVisibility(View.GONE);
            hideKeyboard();
        }

        /**
         * Returning true stops the WebView from loading the URL itself; false lets it load
         * normally. Any exception in the checks falls back to false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean canOverride = true;
            hideKeyboard();
            try {
                // These two checks do not return, so after finish() the URL still goes through the
                // chain below.
                if (url.contains("IME/ORDERPAID_SUCCESS")) {
                    WebViewActivity.this.setResult(4006);
                    finish();
                } else if (url.endsWith("teach/goapp")) {
                    // 直接关闭此页面
                    finish();
                }
                // The query flags are read from every URL: imeclose=true closes the page, and
                // imeopen=login also opens sign-in and passes along this activity's original
                // intent extras.
                Uri uri = Uri.parse(url);
                String chatID = uri.getQueryParameter("chatID");
                String backUrl = uri.getQueryParameter("backUrl");
                String imeclose = uri.getQueryParameter("imeclose");
                String imeopen = uri.getQueryParameter("imeopen");
                if (imeclose != null && imeclose.equals("true")) {
                    finish();
                    if (!TextUtils.isEmpty(imeopen) && imeopen.equals("login")) {
                        Intent intent = getIntent();
                        intent.setClass(WebViewActivity.this, IMESignInWindowControllerFlavor.class);
                        startActivity(intent);
                        finish();
                    }
                } else if (!TextUtils.isEmpty(imeopen) && imeopen.equals("login")) {
                    Intent intent = getIntent();
                    intent.setClass(WebViewActivity.this, IMESignInWindowControllerFlavor.class);
                    startActivity(intent);
                    finish();
                } else if (url.startsWith(chatUrl)) {
                    // 拦截，不加载
                } else if (url.startsWith(profileUrl)) {
                    // 拦截，不加载
                } else if (url.startsWith(closeUrl)) {
                    finish();
                } else if (TextUtils.equals(url, "mtxm://close")) {
                    finish();
                } else if (TextUtils.equals(url, "mtxm://scanqrcode")) {

                    finish();
                } else if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:0,0?q=")
                        || url.startsWith(getString(R.string.internal_uri_scheme))) {
                    // If no app handles the URL, the exception is caught and false is returned,
                    // leaving the WebView to try the URL itself.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        canOverride = false;
                    }

                } else if (url.startsWith("bdapp://map/direction")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    // For ordinary links, the bridge is updated for the target host before the
                    // load happens.
                    updateJsBridge(view, url);
                    // Without a hit-test result the load is done here through loadUrl3, which also
                    // refreshes the title bar and currentUrl; otherwise the WebView is left to
                    // load it.
                    if (view.getHitTestResult() == null) {
                        loadUrl3(url);
                    } else {
                        canOverride = false;
                        // 支付宝H5
                        if (url.startsWith("alipays://platformapi/startapp")) {
                            try {
                                // The URL is parsed as an intent URI, BROWSABLE is added and the
                                // component is cleared, so any app that handles the link may open
                                // it; a failure is only logged.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // 微信H5
                        if (url.startsWith("weixin://wap/pay?")) {
                            // This branch hands the URL to whichever app handles its scheme,
                            // closes the page, and returns false straight away.
                            String orderInfo = url;
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri weixinUrl = Uri.parse(orderInfo);
                            intent.setData(weixinUrl);
                            startActivity(intent);
                            finish();
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed URL or a failed startActivity ends up here, and the navigation is
                // given back to the WebView.
                canOverride = false;
            }
            return canOverride;
        }

        /**
         * The two button listeners have empty bodies, so neither choice acts on the handler; what
         * happens to the request is left to the superclass call made first.
         */
        @Override
        public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            MessageDialog2.Builder dialog = new MessageDialog2.Builder(WebViewActivity.this);
            dialog.setTitle(getString(R.string.webview_security_warning_title));
            dialog.setMessage(getString(R.string.webview_security_warning_tips));
            dialog.setPositiveButton("返回", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog.setNegativeButton("继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            MessageDialog2 messageDialog = dialog.build();
            messageDialog.show();
        }

        /**
         * Shows or hides the error view by the reported code through updateErrorView.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            updateErrorView(errorCode);
        }
    }

    /**
     * Only link_url carries the mobile number and device ID, built into the URL by IMEUtils. The
     * mobile and deviceId fields read in onCreate therefore stay null for a launch made this way.
     */
    public static void start2(Context context, String mobile, String deviceId) {
        Intent intent = new Intent(context, WebViewActivity.class);
        String url = IMEUtils.buildBindPhoneUrl(mobile, deviceId);
        intent.putExtra("link_url", url);
        intent.putExtra("forceHideMenu", true);
        context.startActivity(intent);
    }

    /**
     * isHtmlContent and htmlContent are set in onCreate and consumed once by loadUrl3. currentUrl
     * records the last URL that loadUrl3 requested.
     */
    private Boolean isHtmlContent = false;
    private String htmlContent = "";
    private String currentUrl = "";
    private WebJsBridge jsBridge;
    /**
     * The host of the first resolved URL, or null when that URL is empty; it is fixed in
     * initWebView and never changes.
     */
    private String trustedHost;

    /**
     * Adds the bridge for URLs on trustedHost and removes it for all others. A URL whose parsed
     * host is null counts as trusted only when trustedHost is null too.
     */
    private void updateJsBridge(WebView view, String url) {
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        boolean trusted = host == null ? trustedHost == null : host.equalsIgnoreCase(trustedHost);
        if (trusted) {
            view.addJavascriptInterface(jsBridge, "JavaScriptInterface");
        } else {
            view.removeJavascriptInterface("JavaScriptInterface");
        }
    }

    /**
     * The four button groups handled here are go back, go forward, the two reload buttons (refresh
     * and tv_onRefresh), and the title-bar back and close buttons.
     */
    public void onClick(View view) {
        WebView mWebView = (WebView) findViewById(R.id.webview);
        if (view.getId() == R.id.go_back) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        } else if (view.getId() == R.id.go_forward) {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
        } else if (view.getId() == R.id.refresh) {
            mWebView.reload();
        } else if (view.getId() == R.id.tv_onRefresh) {
            mWebView.reload();
        } else if (view.getId() == R.id.back4Web) {
            handleBack();
        } else if (view.getId() == R.id.closeWebTv) {
            finish();
        }
    }

    /**
     * The title-bar back arrow steps back through page history first and closes the activity only
     * when there is no history left.
     */
    public void handleBack() {
        WebView mWebView = (WebView) findViewById(R.id.webview);
        if (mWebView != null && mWebView.canGoBack()) {
            goBackInWebView(mWebView);
        } else {
            finish();
        }
    }

    private void goBackInWebView(WebView mWebView) {
        if (mWebView != null) {
            if (mWebView.getUrl() != null) {
                // If the current URL contains the hard-coded CCBIS address, a back step closes the
                // activity instead of returning to the previous page.
                if (mWebView.getUrl().contains("https://ibsbjstar.ccb.com.cn/CCBIS")) {
                    finish();
                } else {
                    mWebView.goBack();
                }
            } else {
                mWebView.goBack();
            }
        }
    }


    /**
     * Only the exact string "1" means visible; null, "0", "true" and anything else give false.
     */
    private boolean isTitleBarVisible(String titlebarVisible) {
        boolean titlebarVisibleBoolean = false;
        if (titlebarVisible != null) {
            if (titlebarVisible.equals("1")) {
                titlebarVisibleBoolean = true;
            } else {
                titlebarVisibleBoolean = false;
            }
        }
        return titlebarVisibleBoolean;
    }

    /**
     * Downloads are not handled in the app: the URL is handed to whatever app resolves ACTION_VIEW
     * for it.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void updateErrorView(int errorCode) {
        // Only the reset value -1 (any negative code) with a live network hides the error view; a
        // non-negative code or no network shows it and hides the fragment.
        if (errorCode < 0 && NetworkUtilC.isNetworkAvailable(getApplicationContext())) {
            findViewById(R.id.relayout_error).setVisibility(View.GONE);
            findViewById(R.id.fragment).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.relayout_error).setVisibility(View.VISIBLE);
            findViewById(R.id.fragment).setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        // peekDecorView returns null before the window's decor exists, and in that case nothing is
        // done.
        View view = getWindow().peekDecorView();
        if (view != null) {
            final InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Listens for this activity's own broadcast and moves the network request off the main thread
     * onto a new thread each time.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsalix.xmpp.WebViewActivityAction")) {
                new Thread(requestSmsRunnable).start();
            }
        }
    };

    public void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsalix.xmpp.WebViewActivityAction");
        registerReceiver(refreshReceiver, filter);
    }

    protected void sendRefreshBroadcast() {
        Intent intent = new Intent("com.dalsalix.xmpp.WebViewActivityAction");
        sendBroadcast(intent);
    }

    /**
     * Sends the five static SMS fields as a form POST. A reply that is not valid JSON, or lacks
     * errorCode or errorMessage, is dropped silently and no message is posted.
     */
    Runnable requestSmsRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile", smsMobile);
            params.put("childName", childName);
            params.put("parentName", parentName);
            params.put("token", smsToken);
            params.put("message", smsMessage);
            String response = HttpUtils.postForm(ApiUrls.getInstance().getParentApplyUrl(), params);
            try {
                JSONObject obj = new JSONObject(response);
                int errorCode = obj.getInt("errorCode");
                String errorMessage = obj.getString("errorMessage");
                // errorCode 0 and 1 both count as success (what=1); any other code becomes what=2.
                // Either message carries the server's errorMessage.
                if (errorCode == 0 || errorCode == 1) {
                    Message msg = new Message();
                    Bundle DataBundle = new Bundle();
                    DataBundle.putString("errorMessage", errorMessage);
                    msg.setData(DataBundle);
                    msg.what = 1;
                    resultHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    Bundle DataBundle = new Bundle();
                    DataBundle.putString("errorMessage", errorMessage);
                    msg.setData(DataBundle);
                    msg.what = 2;
                    resultHandler.sendMessage(msg);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Created while the activity is constructed, so it runs on the constructing thread's looper,
     * and results from the worker thread reach the UI there.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle DataBundle = msg.getData();
            String errorMessage = DataBundle.getString("errorMessage");
            switch (msg.what) {
                case 1:
                    // Opens sign-in first, which finishes this page, then shows the server
                    // message. After 1000 ms it calls DevUtilC.sendSmsWithBody with the shared
                    // mobile number and message.
                    openSignIn();
                    ToastAlone.showToast(WebViewActivity.this, errorMessage);
                    resultHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DevUtilC.sendSmsWithBody(WebViewActivity.this, smsMobile, smsMessage);
                        }
                    }, 1000);
                    break;
                // On failure the server message is shown in a dialog, and sign-in opens only when
                // its button is pressed.
                case 2:
                    MessageDialog2.Builder dialog = new MessageDialog2.Builder(WebViewActivity.this);
                    dialog.setMessage(errorMessage);
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openSignIn();
                        }
                    });
                    MessageDialog2 messageDialog = dialog.build();
                    messageDialog.show();
                    break;
            }
        }
    };
    /**
     * Called through the event bus. The strings are matched case-sensitively: "pay_success" and
     * "PAY_FAIL" both load the same payment-list URL, "pay_cancel" reloads the page, and any other
     * text or null does nothing.
     */
    @Subscribe
    public void getPayResult(PaymentEvents.TextEvent textEvent) {
        String text = textEvent.text;
        WebView mWebView = (WebView) findViewById(R.id.webview);
        if (text != null) {
            if (text.equals("pay_success")) {
                mWebView.loadUrl("https://pay.chat-service.example/edu-charge-h5/index.html?entry=payList&status=0&isNav=0&area=linyi");
            } else if (text.equals("PAY_FAIL")) {
                mWebView.loadUrl("https://pay.chat-service.example/edu-charge-h5/index.html?entry=payList&status=0&isNav=0&area=linyi");
            } else if (text.equals("pay_cancel")) {
                mWebView.reload();
            }
        }
    }


}
