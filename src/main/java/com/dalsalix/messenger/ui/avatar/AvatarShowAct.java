/*
 * A full-screen, title-less avatar viewer built on BasePhotoViewAct: it supplies the layout,
 * closes on a tap, and shows a progress bar while the picture loads from the network.
 */
package com.dalsalix.messenger.ui.avatar;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.ResourceIds;

public class AvatarShowAct extends BasePhotoViewAct {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, because that call sets the content view through
        // setLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // photoView is assigned inside super.onCreate, so the listener can only be set after it.
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });
    }

    @Override
    protected void setLayout() {
        setContentView(ResourceIds.LayoutRes.act_avatar_show);
    }

    @Override
    protected void onLoadStart(String url) {
        // Shown when a network load starts and hidden again on failure or completion.
        findViewById(ResourceIds.IdRes.progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLoadFailed() {
        findViewById(ResourceIds.IdRes.progress_bar).setVisibility(View.GONE);
    }

    @Override
    protected void onLoadFinished() {
        findViewById(ResourceIds.IdRes.progress_bar).setVisibility(View.GONE);
    }
}
