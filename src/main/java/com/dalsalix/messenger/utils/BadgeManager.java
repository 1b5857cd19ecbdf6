/*
 * Singleton that records the unread message count and mirrors it onto the launcher badge through
 * BadgeUtils. On devices whose manufacturer matches the checked name, no badge is set directly;
 * setBadgeForXiaomi later applies the stored count to a notification.
 */
package com.dalsalix.messenger.utils;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import unnamed.BadgeUtils;

public class BadgeManager {

    private long mMessageUnread;

    private static final BadgeManager ourInstance = new BadgeManager();

    public static BadgeManager getInstance() {
        return ourInstance;
    }

    private BadgeManager() {
    }

    public void setMessageUnread(Context context, long count) {
        mMessageUnread = count;
        // The count is stored before the manufacturer check, so setBadgeForXiaomi sees it on every
        // device.
        if (!(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))) {
            setBadge(context, (int) count);
        }
    }

    private void setBadge(Context context, int count) {
        // Zero clears the badge instead of showing a 0.
        if (count == 0) {
            BadgeUtils.clearBadge(context);
        } else {
            BadgeUtils.setBadgeCount(context, count);
        }
    }

    public void setBadgeForXiaomi(Context context, Notification notification) {
        BadgeUtils.applyNotificationBadge(context, notification, (int)mMessageUnread);
    }
}
