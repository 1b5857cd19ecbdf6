/*
 * Receives WeChat SDK callbacks for sharing and login. onCreate builds the API object and hands it
 * the launching intent, which the SDK turns into a call to onResp. That method picks a toast or a
 * WeChatAuthHelper call from the error code and the response type.
 */
package com.dalsalix.xmpp.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalsalix.messenger.utils.ToastAlone;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import unnamed.WeChatAuthHelper;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

  private IWXAPI wxApi;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
    wxApi.handleIntent(getIntent(), this);
  }

  @Override
  public void onReq(BaseReq baseReq) {

  }

  @Override
  public void onResp(BaseResp baseResp) {
    switch (baseResp.errCode) {
      case BaseResp.ErrCode.ERR_AUTH_DENIED:
        // Share and login responses are told apart by their class, so one errCode branch can
        // report to the user with a toast or to WeChatAuthHelper.
        if (baseResp instanceof SendMessageToWX.Resp) {
          ToastAlone.showToast("微信分享失败");
        }
        if (baseResp instanceof SendAuth.Resp) {
          WeChatAuthHelper.getInstance(this).notifyLoginFailed("微信鉴权失败");
        }
        finish();
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
        if (baseResp instanceof SendMessageToWX.Resp) {
          ToastAlone.showToast("取消操作");
          WeChatAuthHelper.getInstance(this).notifyLoginFailed("取消操作");
        }
        if (baseResp instanceof SendAuth.Resp) {
          WeChatAuthHelper.getInstance(this).notifyLoginFailed("取消登录");
        }
        finish();
        break;
      case BaseResp.ErrCode.ERR_OK:
        if (baseResp instanceof SendMessageToWX.Resp) {
          ToastAlone.showToast("微信分享成功");
          finish();
        } else if (baseResp instanceof SendAuth.Resp) {
          // The login code is exchanged for a token only when the returned state equals the one
          // WeChatAuthHelper recorded, which ties the reply to a login this app started; an empty
          // recorded state never matches.
          if (!TextUtils.isEmpty(WeChatAuthHelper.lastState)
              && WeChatAuthHelper.lastState.equals(((SendAuth.Resp) baseResp).state)) {
            WeChatAuthHelper.getInstance(this).fetchAccessToken(((SendAuth.Resp) baseResp).code);
            finish();
          }
        }

        break;
    }
  }
}
