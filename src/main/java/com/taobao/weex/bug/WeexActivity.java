/*
 * Hosts one Weex page per activity: it reads a page URL from the launch intent, or falls back to
 * the cached pay-list bundle, and renders it asynchronously into a Weex instance. The instance
 * reports back through the render-listener callbacks, and the rendered view becomes the activity's
 * content once it is created. Each Android lifecycle step is forwarded to the instance. A static
 * field exposes the activity showing the pay-select page so other code can reach it while it
 * lives.
 */
package com.taobao.weex.bug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;

import java.util.Map;

public class WeexActivity extends Activity implements IWXRenderListener {
    // Set only while the pay-select page is shown.
    public static WeexActivity instance;

    public static void start(Context context, String weexData) {
        Intent intent = new Intent(context, WeexActivity.class);
        intent.putExtra("weexData", weexData);
        // The new-task flag lets callers start this activity from a non-activity context, such as
        // the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    WXSDKInstance weexInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weexInstance = new WXSDKInstance(this);
        // Registered before any render call so that the view-created callback can reach this
        // activity.
        weexInstance.registerRenderListener((IWXRenderListener) this);

        String weexData = getIntent().getStringExtra("weexData");
        // Only a URL containing the pay-select path claims the static field; other pages leave
        // whatever it already holds.
        if (!TextUtils.isEmpty(weexData) && weexData.contains("/home/paySelect.js")) {
            instance = this;
        }

        // Only a missing extra falls back to the pay-list page; an empty string is still passed on
        // to render.
        if (weexData != null) {
            weexInstance.renderByUrl("WXSample", weexData, null, null, WXRenderStrategy.APPEND_ASYNC);
        } else {
            String uri = WeexPagePaths.getInstance().getPayListPath();
            weexInstance.renderByUrl("WXSample", uri, null, null, WXRenderStrategy.APPEND_ASYNC);
        }
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // Nothing is shown until this runs, since the Weex view is built asynchronously after
        // onCreate returns.
        setContentView(view);
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (weexInstance != null) {
            weexInstance.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (weexInstance != null) {
            weexInstance.onActivityPause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (weexInstance != null) {
            weexInstance.onActivityStart();
            weexInstance.a("onStart", (Map) null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (weexInstance != null) {
            weexInstance.onActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before anything else, so no code reaches a destroyed activity through the static
        // field; left alone when another page had claimed it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
        if (weexInstance != null) {
            weexInstance.onActivityDestroy();
        }
    }

}
