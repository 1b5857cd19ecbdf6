/*
 * Receives WeChat Pay results. PayHelper turns the SDK response into a result string, which drives
 * a toast and a debug log entry. The string is then posted as a PaymentEvents.TextEvent on the
 * session handle before the activity closes.
 */
package com.dalsalix.xmpp.wxapi;

import android.os.Bundle;
import android.widget.Toast;

import com.dalsalix.messenger.ui.BaseAct;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import unnamed.AppState;
import unnamed.Logger2;
import unnamed.PayHelper;
import unnamed.PaymentEvents;

public class WXPayEntryActivity extends BaseAct implements IWXAPIEventHandler {

  private IWXAPI wxApi;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The intent must be handed to handleIntent for onResp to be called with the payment result.
    wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
    wxApi.handleIntent(getIntent(), this);
  }

  @Override
  public void onReq(BaseReq baseReq) {
  }

  @Override
  public void onResp(BaseResp baseResp) {
    // Only three result strings get a toast, but any other string still reaches the event post
    // below, so listeners see it too.
    String result = PayHelper.getWechatPayResult(baseResp);
    if (result.equals("pay_success")) {
      Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
      Logger2.logDebug("4001");
    } else if (result.equals("PAY_FAIL")) {
      Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
      Logger2.logDebug("4002");
    } else if (result.equals("pay_cancel")) {
      Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
      Logger2.logDebug("4003");
    }

    AppState.getSessionHandle().post(new PaymentEvents.TextEvent(result));
    finish();
  }
}
