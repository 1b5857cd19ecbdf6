/*
 * Exposes app and session details plus a few device actions to Weex JavaScript, each exported as
 * an asynchronous call. Session values come from SessionManager, and the phone number comes from
 * UserInfoCache keyed by the current user's jid. Every activity these methods launch is started
 * from the application context rather than from an activity.
 */
package com.dalsalix.weex;

import android.content.Intent;
import android.net.Uri;

import com.dalsalix.messenger.ApplicationC;
import com.taobao.weex.bug.WeexChildPageActivity;
import com.taobao.weex.bug.WeexPagePaths;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

import unnamed.ClientSession;
import unnamed.JsExport;
import unnamed.SessionManager;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;

public class WeexAppInfoModule extends WXModule {

  @JsExport(sync = false)
  public Map getAppInfo() {
    // The keys xsid, jid and packageName are what the script side reads, and each value is stored
    // exactly as SessionManager or the context returns it.
    Map map = new HashMap();
    map.put("xsid", SessionManager.getInstance().getXsid());
    map.put("jid", SessionManager.getInstance().getCredential(SessionManager.CredentialType.JID));
    map.put("packageName", ApplicationC.appContext.getPackageName());
    return map;
  }

  @JsExport(sync = false)
  public String getMobile() {
    UserInfo2 userInfo2 = null;
    // Any exception on the long lookup chain through ClientSession is swallowed, so the script
    // then receives null, the same as when no cached entry exists.
    try {
      userInfo2 = UserInfoCache.getInstance().getUserInfo(ClientSession.rootNode.currentUser.userBuilder.getJid());
    } catch (Exception e) {
    }
    return userInfo2 == null ? null : userInfo2.phone;
  }

  @JsExport(sync = false)
  public void setMobile(String mobile) {
    try {
      UserInfo2 userInfo2 = UserInfoCache.getInstance().getUserInfo(ClientSession.rootNode.currentUser.userBuilder.getJid());
      if (userInfo2 != null) {
        userInfo2.phone = mobile;
      }
    } catch (Exception e) {
    }
  }

  @JsExport(sync = false)
  public void telephone(String phone) {
    // ACTION_DIAL only fills the dialer with the number, and the user still places the call;
    // NEW_TASK is required because the application context is not an activity.
    Intent intent = new Intent(Intent.ACTION_DIAL);
    intent.setData(Uri.parse("tel:" + phone));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ApplicationC.appContext.startActivity(intent);
  }

  @JsExport(sync = false)
  public void email(String address) {
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    Uri uri = Uri.parse("mailto:" + address);
    intent.setData(uri);
    ApplicationC.appContext.startActivity(Intent.createChooser(intent, "请选择邮件发送软件").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  @JsExport(sync = false)
  public void backToRootVc(String vcFlag) {
    if (vcFlag.equals("child")) {
      String path = WeexPagePaths.getInstance().getMyChildPath();
      WeexChildPageActivity.startChildPage(ApplicationC.appContext, path);
    }
  }
}
