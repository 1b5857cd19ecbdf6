/*
 * Turns a KickoffEvent into the Chinese notice shown when the account is signed out because it was
 * signed in elsewhere. The time and device name parts are optional, and any error text is added at
 * the end.
 */
package com.dalsalix.foundation.notify;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 踢下线：KickoffEvent由会话刷新（401）或踢人消息（bodytype 501）发出，getKickoffMsg给出提示文字
 */
public class IMEKickoffNotifyService {

    public static class KickoffEvent {
        /**
         * When the other sign-in happened, in milliseconds.
         */
        public long time;
        public String errorMessage;
        public String kickoffDeviceName;
        public String content;
    }

    /**
     * If time is 0, the device name is empty and there is no error, the result is
     * "您的账号在其他设备上登录，您已被迫下线。".
     */
    public static String getKickoffMsg(KickoffEvent event) {
        StringBuilder msg = new StringBuilder("您的账号");
        if (event.time > 0) {
            // The time is shown only when it is positive, to the minute, in the default time zone.
            msg.append("于").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(event.time)));
        }
        if (event.kickoffDeviceName != null && event.kickoffDeviceName.length() > 0) {
            msg.append("在").append(event.kickoffDeviceName).append("上");
        } else {
            msg.append("在其他设备上");
        }
        msg.append("登录，您已被迫下线。");
        if (event.errorMessage != null && event.errorMessage.length() > 0) {
            msg.append(event.errorMessage);
        }
        return msg.toString();
    }
}
