// Stand-in for the Weex SDK's WXComponent: a native view a Weex page places; the subclass makes its host view.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

public abstract class WXComponent {
    /**
     * The arguments are ignored here; Weex's WXComponent keeps the instance, node and parent.
     */
    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    }

    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, int type) {
    }

    protected abstract View initComponentHostView(Context context);
}
