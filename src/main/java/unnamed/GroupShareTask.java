/*
 * Shares a group card (title, description and image) with a target through sendGroupInfo, and
 * reports 2000 for success or 2001 for failure. The callback acts only when ret is 1 and ignores
 * other values, so the caller may get no message for them. An exception while sending also reports
 * 2001.
 */
package unnamed;

import android.os.Handler;

/**
 * 分享群名片
 */
public class GroupShareTask implements Runnable {

    private String groupJid;
    private String shareTarget;
    private Handler handler;
    private String title;
    private String description;
    private String imageUrl;

    public GroupShareTask(String groupJid, String target, String title, String description, String avatar,
                          Handler cmd) {
        this.shareTarget = target;
        this.title = title;
        this.description = description;
        this.imageUrl = avatar;
        this.handler = cmd;
        this.groupJid = groupJid;
    }

    @Override
    public void run() {
        try {
            final MessageSender.ResultCallback callback = new MessageSender.ResultCallback() {
                @Override
                public void block(int ret, boolean result, ChatMessage extra, int requestCode) {
                    // Each outcome is logged only when a handler is present.
                    if (ret == 1 && result) {
                        if (handler != null) {
                            Logger2.logError("shareGroup success");
                            handler.sendEmptyMessage(2000);
                        }
                    } else if (ret == 1 && !result) {
                        if (handler != null) {
                            Logger2.logError("shareGroup fail");
                            handler.sendEmptyMessage(2001);
                        }
                    }
                }
            };
            ClientSession.rootNode.appManager.sendGroupInfo(groupJid,shareTarget,title,description,imageUrl,callback);
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null) {
                Logger2.logError("shareGroup exception");
                handler.sendEmptyMessage(2001);
            }
        }
    }
}
