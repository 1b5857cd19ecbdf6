/*
 * Drives WebViewActivity through its intent extras, its JS bridge and its WebViewClient. The
 * bridge and client are read from the platform WebView inside the R.id.webview container using
 * Robolectric shadows. The titlebarVisible query value shows or hides the title bar. The bridge's
 * send method takes JSON commands: getData returns values and route "return" closes the screen.
 * Loading the paid URL closes the screen with result code 4006. A union pay form from
 * WeexPayModule is loaded as HTML under a fixed title, and webNeedSelectImage leads to the picture
 * picker with its limit.
 */
package com.dalsalix.messenger.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsalix.messenger.ui.picture.PhotoCameraFragmentAc;
import com.dalsalix.weex.WeexPayModule;
import com.dttpay.jiaofutong.R;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An in-app web page opens from its extras, and the page talks to the app through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Builds the activity through setup, then idles the main looper so work posted during
     * creation, such as the page load, has run before any assertion.
     */
    private WebViewActivity open(Intent intent) {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The container's first child is the platform WebView the shadows can inspect. The cast fails
     * if the container holds something else first.
     */
    private static android.webkit.WebView engine(WebViewActivity activity) {
        return (android.webkit.WebView) ((ViewGroup) activity.findViewById(R.id.webview)).getChildAt(0);
    }

    @Test
    public void pageLoadsWithItsTitleAndItsRouteReturnClosesTheScreen() throws Exception {
        // titlebarVisible=1 keeps the title bar visible, and the title extra fills the local title
        // view.
        String link = "http://127.0.0.1:5280/edu/html/index.html?titlebarVisible=1";
        WebViewActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("link_url", link).putExtra("title", "缴费").putExtra("imeEntry", "payList"));

        assertEquals(link, ((WebView) activity.findViewById(R.id.webview)).getUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_bar).getVisibility());
        assertEquals("缴费", ((TextView) activity.findViewById(R.id.localTitle4Web)).getText().toString());

        WebJsBridge bridge = (WebJsBridge) shadowOf(engine(activity)).getJavascriptInterface("JavaScriptInterface");
        // getData takes comma-separated key names and returns a JSON string with one value per
        // key. "function" echoes the imeEntry extra "payList", and clientPackageName is the app's
        // package.
        JSONObject data = new JSONObject(bridge.send("{\"method\":\"getData\",\"data\":\"function,clientPackageName,canAlipay\"}"));
        assertEquals("payList", data.getString("function"));
        assertEquals(activity.getPackageName(), data.getString("clientPackageName"));
        assertTrue(data.getBoolean("canAlipay"));
        // Input that is not JSON gives null instead of throwing, and the screen stays open.
        assertNull(bridge.send("not json"));
        assertFalse(activity.isFinishing());

        // The command route with data "return" finishes the activity.
        bridge.send("{\"method\":\"route\",\"data\":\"return\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidPageClosesWithThePaidResultAndOthersStayOpen() {
        WebViewActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("link_url", "http://127.0.0.1:5280/edu/html/index.html?titlebarVisible=0"));
        assertEquals(View.GONE, activity.findViewById(R.id.title_bar).getVisibility());
        android.webkit.WebViewClient client = shadowOf(engine(activity)).getWebViewClient();

        // A URL carrying imeclose=false is not treated as a close signal, so the screen stays
        // open.
        client.shouldOverrideUrlLoading(engine(activity), "http://127.0.0.1:5280/edu/html/list.html?imeclose=false");
        assertFalse(activity.isFinishing());
        // The ORDERPAID_SUCCESS path finishes the screen and sets result code 4006.
        client.shouldOverrideUrlLoading(engine(activity), "http://127.0.0.1:5280/pay/IME/ORDERPAID_SUCCESS");
        assertTrue(activity.isFinishing());
        assertEquals(4006, shadowOf(activity).getResultCode());
    }

    @Test
    public void unionPayFormFromAWeexPageOpensAsHtml() {
        String form = "<form action=\"http://127.0.0.1:5280/pay\" method=\"post\"></form>";
        // handlePay with "union" starts WebViewActivity from the application context. That is why
        // the started intent is read from the application's shadow, not from an activity's.
        new WeexPayModule().handlePay("union", form);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());

        WebViewActivity activity = open(started);

        // The form is loaded as data with a base URL rather than as a link. The screen shows the
        // title bar with a fixed title, because no title extra is given.
        assertEquals(form, shadowOf(engine(activity)).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_bar).getVisibility());
        assertEquals("在线支付", ((TextView) activity.findViewById(R.id.localTitle4Web)).getText().toString());
    }

    @Test
    public void pageAskingForPicturesOpensThePickerWithItsLimit() {
        WebViewActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("link_url", "http://127.0.0.1:5280/edu/html/feedback.html"));
        WebJsBridge bridge = (WebJsBridge) shadowOf(engine(activity)).getJavascriptInterface("JavaScriptInterface");

        // The limit arrives as the string "3". A chooser dialog opens first, and its album entry
        // starts PhotoCameraFragmentAc with choose_photo_num set to the integer 3.
        bridge.webNeedSelectImage("3");
        ShadowDialog.getLatestDialog().findViewById(R.id.mobile_phone_album).performClick();

        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoCameraFragmentAc.class.getName(), picker.getComponent().getClassName());
        assertEquals(3, picker.getIntExtra("choose_photo_num", 0));
    }
}
