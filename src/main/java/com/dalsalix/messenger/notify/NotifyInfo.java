/*
 * Event that asks MessageNotifyer to clear the message notification for one chat, or for every
 * chat.
 */
package com.dalsalix.messenger.notify;

public class NotifyInfo {
    public String jid;//被操作消息Jid

    /**
     * Compared with the notify type from resolveNotifyType, which ranges from 0 to 4.
     */
    public int type = 0;//类型

    /**
     * When true, jid and type are ignored.
     */
    public boolean clearAll;

    public NotifyInfo(String jid, int type, boolean clearAll) {
        this.jid = jid;
        this.type = type;
        this.clearAll = clearAll;
    }
}
