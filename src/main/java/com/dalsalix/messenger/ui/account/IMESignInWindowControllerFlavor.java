/*
 * Supplies the concrete screens for the sign-in controller. Registration, third-party registration
 * and password recovery each open WebViewActivity with a "link_url" built from the environment web
 * URL or the API URLs. The debug-tool and login-message hooks do nothing here.
 */
package com.dalsalix.messenger.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalsalix.messenger.utils.DevUtilC;
import com.dalsalix.messenger.web.WebViewActivity;

import java.util.HashMap;
import java.util.Map;

import unnamed.AccountEntry;
import unnamed.ApiUrls;
import unnamed.ContactUtils;
import unnamed.EnvManager;
import unnamed.HttpUtils;

public class IMESignInWindowControllerFlavor extends IMESignInWindowController {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.google.android.apps.authenticator.testability.a.j();
    }

    @Override
    public void initDebugTools() {

    }

    @Override
    public void showLoginMessage(String msg) {

    }

    @Override
    public void startThirdPartyRegister(String appId, String token, String openId, String uid, int thridType) {
        // jump to regist
        Intent intent = new Intent(this, WebViewActivity.class);
        StringBuffer link = new StringBuffer();
        link.append("imeEntry=regist");

        // For type 1, openId "o1", token "t" and appId "a", the query becomes
        // "imeEntry=regist&imeOpenId=o1&imeAccessToken=t&imeThirdType=1&titlebarVisible=0&appId=a".
        // Values are appended as given, without encoding.
        if (thridType == 2) {
            link.append("&imeUid=" + uid);
        } else {
            link.append("&imeOpenId=" + openId);
        }
        link.append("&imeAccessToken=" + token);
        link.append("&imeThirdType=" + thridType);

        HistoryUserStore store = new HistoryUserStore(getApplicationContext());
        // Only the first legacy history entry is looked at. It is sent as the old jid, with the
        // domain suffix added, only when ContactUtils sees it as none of mobile, email or
        // username.
        if (store.getUsers().size() > 0) {
            String oldStoredJid = ((AccountEntry) store.getUsers().get(0)).account;
            // can't contain a mobile num
            if (!ContactUtils.isMobile(oldStoredJid) && !ContactUtils.isEmail(oldStoredJid) && !ContactUtils.isUsername(oldStoredJid)) {
                link.append("&imeOldJid=" + ((AccountEntry) store.getUsers().get(0)).account + "@chatapp.example");
            }
        }
        link.append("&titlebarVisible=0");
        link.append("&appId=" + appId);
        // The query text is appended directly to getWebUrl() with no separator added; openRegister
        // does the same.
        intent.putExtra("link_url", EnvManager.getEnvConfig().getWebUrl() + link.toString());
        startActivity(intent);
    }

    @Override
    public void openRegister() {
        String link = EnvManager.getEnvConfig().getWebUrl() + "titlebarVisible=0";
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("link_url", link);
        // Unlike third-party registration, this passes the device ID as an extra and keeps the
        // title bar hidden.
        bundle.putString("deviceId", DevUtilC.getPhoneDeviceID(this));
        bundle.putBoolean("forceShowTitle", false);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void openForgotPassword(String mobile) {
        final Map<String, String> params = new HashMap<>();
        // forgot password
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        params.put("deviceId", DevUtilC.getPhoneDeviceID(this));
        params.put("source", getPackageName());
        // There are three cases. A valid mobile number opens the mobile recovery page with
        // "mobile" added. Other non-empty text shorter than 16 characters opens the jid page; for
        // example, "alice" (5 characters) is sent as "jid". Empty text, or text of 16 or more
        // characters, opens the page that offers recovery options. Every case sends "deviceId" and
        // "source".
        if (!TextUtils.isEmpty(mobile) && ContactUtils.isMobile(mobile)) {
            params.put("mobile", mobile);
            bundle.putString("mobile",mobile);
            bundle.putString("deviceId", DevUtilC.getPhoneDeviceID(IMESignInWindowControllerFlavor.this));
            bundle.putString("link_url",
                    HttpUtils.appendParams(ApiUrls.getInstance().getMobileFindPwdUrl(), params));
        } else if (!TextUtils.isEmpty(mobile) && mobile.length() < 16) {
            params.put("jid", mobile);
            bundle.putString("deviceId", DevUtilC.getPhoneDeviceID(IMESignInWindowControllerFlavor.this));
            bundle.putString("link_url",
                    HttpUtils.appendParams(ApiUrls.getInstance().getJidFindPwdUrl(), params));
        } else {
            bundle.putString("deviceId", DevUtilC.getPhoneDeviceID(IMESignInWindowControllerFlavor.this));
            bundle.putString("link_url",
                    HttpUtils.appendParams(ApiUrls.getInstance().getRetrieveWayUrl(), params));
        }
        // All three recovery pages show the title bar and hide the menu.
        bundle.putBoolean("forceShowTitle", true);
        bundle.putBoolean("forceHideMenu", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
