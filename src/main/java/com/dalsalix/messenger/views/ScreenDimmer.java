/*
 * Lays a full-screen PopupWindow with a translucent or custom background over an activity and
 * keeps a screen-dim wake lock held while it is shown. show and hide pair the popup with the lock.
 * After release the popup and activity are gone, so show and hide must not be called again.
 */
package com.dalsalix.messenger.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * 全屏暗色遮罩，显示期间持有唤醒锁
 */
public class ScreenDimmer {
    private Activity activity;
    private PopupWindow popup;
    private WakeLock wakeLock;

    public ScreenDimmer(Activity activity) {
        this.activity = activity;
        View contentView = new View(activity);
        popup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        PowerManager pm =(PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "dim_wake_loc");
        // Not reference-counted, so one release undoes any number of acquires, and the isHeld
        // checks below keep calls from repeating.
        wakeLock.setReferenceCounted(false);

    }

    private static final void releaseWakeLock(WakeLock wakeLock) {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    private static final void acquireWakeLock(WakeLock wakeLock) {
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    public final void showDim() {
        // Alpha 224 of 255 gives a nearly opaque black layer.
        int c = 224;
        show(new ColorDrawable(Color.argb(c, 0, 0, 0)));
    }

    public final void show(Drawable drawable) {
        acquireWakeLock(wakeLock);
        popup.setBackgroundDrawable(drawable);
        // The popup is shown in the window of the activity's content view.
        popup.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    public final void hide() {
        popup.dismiss();
        releaseWakeLock(wakeLock);

    }

    /**
     * Nulls the popup and activity so this object holds no reference to the activity afterwards.
     */
    public final void release() {
        releaseWakeLock(wakeLock);
        popup.dismiss();
        popup = null;
        activity = null;
    }
}
