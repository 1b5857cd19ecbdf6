/*
 * Receives playback callbacks from the Gensee player and turns a few of them into changes on the
 * hosting activity. Every callback that acts, except onPublicMsg, posts its work with
 * runOnUiThread, so view changes happen on the UI thread whichever thread delivers the event.
 * Depending on the code, it hides or shows views looked up by id, closes the static loading dialog
 * of GenseePlayerActivity, or calls showExitDialog, whose confirm button finishes the activity.
 * Rollcall and lottery events go to the two optional listeners given to the constructor, and
 * broadcast text becomes a ChatMessage2 added to the chat fragment.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.gensee.entity.UserInfo;
import com.gensee.player.OnPlayListener;

import gensee.frag.PlayerChatFrag;
import gensee.player.GenseePlayerActivity;
import gensee.widget.MessageDialog;

/**
 * 播放过程中的回调处理
 */
public class PlayEventHandler implements OnPlayListener {
    /**
     * Every view lookup, dialog and finish call goes through this activity, so its layout must
     * contain the ids used below.
     */
    private FragmentActivity activity;
    /**
     * May be null, in which case rollcall events are dropped.
     */
    private RollcallListener rollcallListener;
    /**
     * May be null, in which case lottery events are dropped.
     */
    private LotteryListener lotteryListener;


    public PlayEventHandler(FragmentActivity activity, RollcallListener callListener, LotteryListener lotteryListener) {
        this.activity = activity;
        this.rollcallListener = callListener;
        this.lotteryListener = lotteryListener;
    }

    /**
     * 加入结果回调
     * int code 事件码
     */
    @Override
    public void onJoin(final int code) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Code 6 hides iv_videoview, iv_gsdocviewgx and layout_no_network and closes the
                // loading dialog. Codes 7, 8 and 9 share one exit message, codes 11 and 12 each
                // have their own, and any other code is ignored.
                switch (code) {
                    case 6:
                        activity.findViewById(AppResources.Ids.iv_videoview).setVisibility(View.GONE);
                        activity.findViewById(AppResources.Ids.iv_gsdocviewgx).setVisibility(View.GONE);
                        activity.findViewById(AppResources.Ids.layout_no_network).setVisibility(View.GONE);
                        // GenseePlayerActivity.loadingDialog is a static field and must be
                        // non-null by the time code 6 arrives. The isShowing check avoids
                        // dismissing a dialog that is already closed.
                        if (GenseePlayerActivity.loadingDialog.isShowing()) {
                            GenseePlayerActivity.loadingDialog.dismiss();
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                        // Passing isErr false shows only the message, without the error title.
                        showExitDialog(false, "加入房间失败");
                        break;
                    case 11:
                        showExitDialog(false, "还未开始讲课，无法进入");
                        break;
                    case 12:
                        showExitDialog(false, "教室人数已满，无法进入");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 其他人加入回调
     * UserInfo t：加入人员信息类
     */
    @Override
    public void onUserJoin(UserInfo t) {

    }

    /**
     * 其他人退出调用
     * UserInfo t：退出人员信息类
     */
    @Override
    public void onUserLeave(UserInfo t) {
    }

    /**
     * 用户状态改变时回调
     * UserInfo t：用户信息类
     */
    @Override
    public void onUserUpdate(UserInfo t) {

    }

    /**
     * 师生总人数回调
     * int count ：人数
     */
    @Override
    public void onRosterTotal(int count) {

    }

    /**
     * 断开连接时调用
     */
    @Override
    public void onReconnecting() {
    }

    /**
     * 关闭连接调用
     * int code 状态码
     */
    @Override
    public void onLeave(final int code) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Only codes 2 and 4 react, each with an untitled exit dialog. Any other leave
                // code leaves the activity open.
                switch (code) {
                    case 2:
                        showExitDialog(false, "您被老师请出了教室");
                        break;
                    case 4:
                        showExitDialog(false, "直播课程结束啦~");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 正在缓冲
     */
    @Override
    public void onCaching(final boolean arg0) {
    }


    /**
     * 展示错误代码
     */
    @Override
    public void onErr(final int code) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Codes -109, -104 and -101 only reveal layout_no_network and keep the activity
                // open. Each other listed code opens an error-titled exit dialog whose text ends
                // with that code, for example -102 shows a message ending in -102. Unlisted codes
                // are ignored.
                switch (code) {
                    case -109:
                    case -104:
                    case -101:
                        activity.findViewById(AppResources.Ids.layout_no_network).setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        showExitDialog(true, "错误信息：4");
                        break;
                    case 3:
                        showExitDialog(true, "错误信息：3");
                        break;
                    case 0:
                        showExitDialog(true, "错误信息：0");
                        break;
                    case -1:
                        showExitDialog(true, "错误信息：-1");
                        break;
                    case -100:
                        showExitDialog(true, "错误信息：-100");
                        break;
                    case -102:
                        showExitDialog(true, "错误信息：-102");
                        break;
                    case -103:
                        showExitDialog(true, "错误信息：-103");
                        break;
                    case -107:
                        showExitDialog(true, "错误信息：-107");
                        break;
                    case -108:
                        showExitDialog(true, "错误信息：-108");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 切换文档
     * int id    文档id
     * String name   文档名称
     *
     */
    @Override
    public void onDocSwitch(int id, String name) {

    }

    /**
     * 视频播放开始
     */
    @Override
    public void onVideoBegin() {

    }

    /**
     * 视频结束
     */
    @Override
    public void onVideoEnd() {

    }

    /**
     * 视频播放大小
     * int w 宽
     * int h 高
     */
    @Override
    public void onVideoSize(int w, int h, boolean lanscape) {

    }

    /**
     * 音频播放时调用
     * int level 音频流量
     */
    @Override
    public void onAudioLevel(int level) {

    }

    /**
     * 发布事件
     * boolean isPublish true：开始推流   false：停止推流
     */
    @Override
    public void onPublish(final boolean isPublish) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the shared screenMode equals 2, the orientation is switched to sensor
                // portrait before the views are toggled.
                if (GenseePlayerActivity.screenMode == 2) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

                // Starting a publish hides iv_videoview and iv_gsdocviewgx, and stopping it shows
                // them again, so both views always end in the same state.
                if (isPublish) {
                    activity.findViewById(AppResources.Ids.iv_videoview).setVisibility(View.GONE);
                    activity.findViewById(AppResources.Ids.iv_gsdocviewgx).setVisibility(View.GONE);

                } else {
                    activity.findViewById(AppResources.Ids.iv_videoview).setVisibility(View.VISIBLE);
                    activity.findViewById(AppResources.Ids.iv_gsdocviewgx).setVisibility(View.VISIBLE);

                }
            }
        });
    }

    /**
     * 主题回调
     * String subject：主题内容
     */
    @Override
    public void onSubject(String subject) {

    }

    /**
     * 文档显示的页数发生改变
     * int docId 文档id
     * int pageCount 当前文档页面大小
     * int page 当前页
     */
    @Override
    public void onPageSize(int docId, int pageCount, int page) {

    }

    /**
     * 广播消息显示到聊天区域
     * long time 广播时间
     * String subject 广播内容
     */
    @Override
    public void onPublicMsg(long time, String subject) {
        // Unlike the other handlers, this runs on the calling thread. No sender or time is set, so
        // each broadcast message has a null sender and time 0, which makes all of them compare
        // equal under BaseChatMessage.equals.
        ChatMessage2 message = new ChatMessage2();
        message.setText(subject);
        message.setType(BaseChatMessage.MessageType.BROCAST_MSG_TYPE.ordinal());

        // The fragment in layout_chat must be a PlayerChatFrag, or the cast on the next line
        // throws.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(AppResources.Ids.layout_chat);
        ((PlayerChatFrag)fragment).addMessage(message);

    }

    /**
     * 实时文本消息
     * String name 单个消息
     * String liveText 实时文本集合
     */
    @Override
    public void onLiveText(String name, String liveText) {

    }

    /**
     * 点名开始
     * int rollcallId  点名标示
     */
    @Override
    public void onRollcall(final int rollcallId) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The null check happens inside the posted Runnable, so the listener's value at
                // run time decides whether the event is delivered.
                if (rollcallListener != null) {
                    rollcallListener.onRollcall2(rollcallId);
                }
            }
        });
    }

    /**
     * 红包开始
     * int lotteryId 红包id
     * String name 中奖人员姓名
     */
    @Override
    public void onLottery(final int lotteryId, final String name) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Same pattern as rollcall: forwarded on the UI thread, and dropped if the
                // listener is null.
                if (lotteryListener != null) {
                    lotteryListener.onLottery2(lotteryId, name);
                }
            }
        });
    }

    /**
     * 文件共享打开
     * int shareId 文件共享id
     * String name 共享文件名称
     */
    @Override
    public void onFileShare(int shareId, String name, String swf) {

    }

    /**
     * 文件共享关闭
     * int shareId 文件共享id
     * String name 共享文件名称
     */
    @Override
    public void onFileShareDl(int shareId, String name, String filePath) {

    }

    /**
     * 课堂邀请
     * int inviteId 邀请id
     */
    @Override
    public void onInvite(int inviteId, boolean isAccept) {

    }

    /**
     * 麦克风通知
     */
    @Override
    public void onMicNotify(int type) {

    }

    /**
     * 屏幕状态回调
     */
    @Override
    public void onScreenStatus(boolean lanscape) {
    }

    /**
     * 模块焦点切换
     */
    @Override
    public void onModuleFocus(int moduleId) {

    }

    /**
     * 显示提示信息，确认后结束当前页面
     */
    private void showExitDialog(boolean isErr, String str) {
        // The confirm button sets RESULT_OK and finishes the activity, so every path through this
        // method ends the page once the user confirms. With isErr set, a title asking the user to
        // contact support is added above the message.
        MessageDialog.Builder builder = new MessageDialog.Builder(activity);
        builder.setMessage(str);
        if (isErr) {
            builder.setTitle("进入教室时出错了~请联系客服解决");
        }
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();

            }
        });
        builder.create().show();
    }

    /**
     * 点名回调接口
     */
    public interface RollcallListener {
        /**
         * Called on the UI thread with the id received in onRollcall.
         */
        public void onRollcall2(int rollCallId);
    }

    /**
     * 红包回调接口
     */
    public interface LotteryListener {
        /**
         * Called on the UI thread with the lottery id and the name string received in onLottery.
         */
        public void onLottery2(int lotteryId, String lotteryName);
    }
}
