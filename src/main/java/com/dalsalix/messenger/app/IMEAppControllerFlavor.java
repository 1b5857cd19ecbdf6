/*
 * Concrete app-list fragment that opens a screen for each clicked app. "otp" entries open OTP
 * binding, and "weex" entries open a Weex page whose path is resolved from the app's Weex address.
 * All other entries open the in-app web view with the app's URL and title.
 */
package com.dalsalix.messenger.app;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.apps.authenticator.OTPBindActivity;
import com.dalsalix.messenger.web.WebViewActivity;
import com.taobao.weex.bug.WeexActivity;
import com.taobao.weex.bug.WeexPagePaths;

import unnamed.AppListModel;
import unnamed.KeyValuePair;
import unnamed.Subscribe;

public class IMEAppControllerFlavor extends IMEAppController {

    @Override
    @Subscribe
    public void saveAppListInfoToLocal(KeyValuePair keyValuePair) {
        super.saveAppListInfoToLocal(keyValuePair);
    }

    @Override
    public void onAppClicked(AppListModel.App app) {
        if ("otp".equals(app.getView())) {
            //动态密码
            startActivity(new Intent(getActivity(), OTPBindActivity.class));
        } else if ("weex".equals(app.getView())) {
            Intent intent = new Intent(getActivity(), WeexActivity.class);
            intent.putExtra("weexData", WeexPagePaths.getInstance().resolvePath(app.getWeexUrl()));
            startActivity(intent);
        } else {
            Intent intent2 = new Intent(getActivity(), WebViewActivity.class);
            intent2.putExtra("link_url", app.getUrl());
            // The title bar is forced on only for a non-empty title, while the title extra is
            // always set, as "" when the title is missing.
            if (!TextUtils.isEmpty(app.getTitle())) {
                intent2.putExtra("forceShowTitle", true);
            }
            String str = "title";
            intent2.putExtra(str, TextUtils.isEmpty(app.getTitle()) ? "" : app.getTitle());
            startActivity(intent2);
        }
    }
}
