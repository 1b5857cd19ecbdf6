/*
 * Weex module that routes a payment payload produced by script to the channel chosen by a tag:
 * WeChat and Alipay go through PayHelper, and the other two channels open WebViewActivity.
 */
package com.dalsalix.weex;

import android.content.Intent;

import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.web.WebViewActivity;
import com.taobao.weex.bug.WeexActivity;
import com.taobao.weex.common.WXModule;

import unnamed.JsExport;
import unnamed.PayHelper;

public class WeexPayModule extends WXModule {

  // Dispatches the payment payload according to the channel tag.
  @JsExport(sync = false)
  public void handlePay(String tag, String payJson) {
    // A tag matching none of the four branches is ignored without error.
    if ("wx".equals(tag)) {
      PayHelper.payWithWechatJson(ApplicationC.appContext, payJson);
    } else if ("union".equals(tag)) {
      // For union the payload is HTML rendered inside the web view, while for alipays it is passed
      // as a link URL instead; NEW_TASK is needed because the application context starts both.
      ApplicationC.appContext.startActivity(new Intent(ApplicationC.appContext, WebViewActivity.class)
          .putExtra("isHtmlContent", true)
          .putExtra("htmlContent", payJson)
          .putExtra("title", "在线支付")
          .putExtra("forceShowTitle", true)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } else if ("ali".equals(tag)) {
      PayHelper.payWithAlipay(WeexActivity.instance, payJson);
    } else if ("alipays".equals(tag)) {
      ApplicationC.appContext.startActivity(new Intent(ApplicationC.appContext, WebViewActivity.class)
          .putExtra("link_url", payJson)
          .putExtra("title", "在线支付")
          .putExtra("forceShowTitle", true)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }
}
