/*
 * Weex image adapter that sends remote URLs to the shared ImageLoader and maps URLs containing
 * /imagexfk/ onto drawables bundled with the app.
 */
package com.dalsalix.weex;

import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalsalix.messenger.ApplicationC;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import unnamed.ImageLoader;

public class WeexImageLoader implements IWXImgLoaderAdapter {

  @Override
  public void setImage(String url, ImageView imageView, WXImageQuality quality, WXImageStrategy strategy) {
    if (TextUtils.isEmpty(url)) return;

    if (!url.contains("/imagexfk/")) {
      ImageLoader.getInstance().displayImage(url, imageView);
      return;
    }

    // Local images are resolved by file name to a bundled drawable
    String resource = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
    // The name is the text between the last slash and the last dot, so .../imagexfk/ic_back.png
    // looks up drawable ic_back; getIdentifier returns 0 when no such drawable exists, and the
    // view is then left as it was.
    int resourceId = getDrawableId(resource);
    if (resourceId != 0) {
      imageView.setImageResource(resourceId);
    }
  }

  private int getDrawableId(String resName) {
    Resources resources = ApplicationC.appContext.getResources();
    return resources.getIdentifier(resName, "drawable", ApplicationC.appContext.getPackageName());
  }
}
