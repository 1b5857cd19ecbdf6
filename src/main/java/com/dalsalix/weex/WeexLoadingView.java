/*
 * Weex component that hosts a LoadingView spinner and lets the template start or stop it through
 * the status property.
 */
package com.dalsalix.weex;

import android.content.Context;
import android.view.View;

import com.dalsalix.base.view.LoadingView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

public class WeexLoadingView extends WXComponent {

  /**
   * Assigned only in initComponentHostView, so the status setter depends on the host view having
   * been created first.
   */
  private LoadingView mLoadingView;

  public WeexLoadingView(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }

  public WeexLoadingView(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, int competFactor) {
    super(instance, dom, parent, competFactor);
  }

  @Override
  protected View initComponentHostView(Context context) {
    mLoadingView = new LoadingView(context);
    mLoadingView.setDefaultCircleColor();
    return mLoadingView;
  }

  @WXComponentProp(name = "status")
  public void startAnimation(int status) {
    // Only 0 stops the spinner; every other value, negatives included, starts it.
    if (status == 0) {
      mLoadingView.stopLoading();
    } else {
      mLoadingView.startLoading();
    }
  }
}
