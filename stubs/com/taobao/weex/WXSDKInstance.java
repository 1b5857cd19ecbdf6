// Stand-in for the Weex SDK's WXSDKInstance: no Weex (JavaScript) engine here, so a page renders as a plain empty view and then reports that it could not be rendered.
package com.taobao.weex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.taobao.weex.common.WXRenderStrategy;

import java.util.Map;

public class WXSDKInstance {
    /** The errCode of onException when a page can't be rendered. */
    public static final String ERR_NO_ENGINE = "wx_no_engine";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IWXRenderListener renderListener;
    private boolean destroyed;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        this.renderListener = listener;
    }

    public void renderByUrl(String pageName, final String url, Map<String, Object> options, String jsonInitData,
                            WXRenderStrategy strategy) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                IWXRenderListener listener = renderListener;
                if (destroyed || listener == null) {
                    return;
                }
                listener.onViewCreated(WXSDKInstance.this, new FrameLayout(context));
                listener.onException(WXSDKInstance.this, ERR_NO_ENGINE, "no Weex engine to render " + url);
            }
        });
    }

    /** Sends a global event (such as "onStart") to the page's script: there is no script here. */
    public void a(String eventName, Map<String, Object> params) {
    }

    /**
     * These lifecycle calls do nothing in this stub; in Weex they pass the activity's lifecycle on
     * to the page.
     */
    public void onActivityStart() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        destroyed = true;
        renderListener = null;
    }
}
