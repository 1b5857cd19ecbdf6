/*
 * Shows a sent or received friend request with its avatar, account, status text and message
 * history, all taken from intent extras. onCreate runs initViews first, then binds the user from
 * UserInfoCache or asks the cache to fetch it asynchronously. ShowVCardEvent re-binds when a
 * matching user event arrives. The buttons call UserSyncService on new threads. The @Subscribe
 * result methods post SEND_SUCCESS to the handler, which closes the dialogs, shows a toast and
 * finishes. A 30 s delayed message acts as the failure fallback.
 */
package com.dalsalix.messenger.ui.invites;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.ArrayList;

import unnamed.ClientSession;
import unnamed.ContactUtils;
import unnamed.Logger2;
import unnamed.DialogHelper;
import unnamed.DisplayOptions;
import unnamed.Subscribe;
import unnamed.GroupItem;
import unnamed.ImageLoader;
import unnamed.ResourceIds;
import unnamed.TextHolder;
import unnamed.UrlHolder;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.UserSyncService;
import unnamed.VCardEvents;

/**
 * 发出和收到的好友请求的详情页面
 */
public class InviterPersonInfoAct extends BaseAct implements View.OnClickListener {

    private TitleBarLayout titleBar;
    private ImageView avatarView;
    private TextView userNameView;
    private Button rejectButton;
    private Button acceptButton;
    private Dialog loadingDialog;
    private Dialog extraDialog;
    private String friendId, name;
    String thumbUrl, photoUrl, jid;
    private TextView accountView, resultView, fromView;
    private LinearLayout msgLayout;
    /**
     * Defaults to true when the "isSenderMyself" extra is absent, which selects the sender layout
     * with no buttons.
     */
    private Boolean senderIsMyself;
    /**
     * initViews replaces this list with the intent extra, which is null when the extra is missing.
     * addMessageViews checks for that.
     */
    ArrayList<GroupItem> msgData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.act_invites_info);
        titleBar = findViewById(ResourceIds.id.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initViews();

        // This lookup uses the jid set in initViews, so it must run after initViews.
        UserInfo2 userInfo = UserInfoCache.getInstance().getUserInfo(jid);
        if(userInfo != null) {
            bindContact(userInfo);
        } else {
            UserInfoCache.getInstance().fetchUserInfoAsync(jid);
        }
    }

    private void initViews() {
        friendId = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        thumbUrl = getIntent().getStringExtra("thumbUrl");
        photoUrl = getIntent().getStringExtra("photoUrl");
        jid = getIntent().getStringExtra("jid");
        msgData = (ArrayList<GroupItem>) getIntent().getSerializableExtra("msgData");
        senderIsMyself = getIntent().getBooleanExtra("isSenderMyself", true);

        avatarView = findViewById(ResourceIds.id.iv_avatar);
        userNameView = findViewById(ResourceIds.id.tv_UserName);
        rejectButton = findViewById(ResourceIds.id.btn_reject);
        acceptButton = findViewById(ResourceIds.id.btn_accept);
        accountView = findViewById(ResourceIds.id.tv_UserAccount);
        resultView = findViewById(ResourceIds.id.msgResultTv);
        msgLayout = findViewById(ResourceIds.id.msgLinear);
        fromView = findViewById(ResourceIds.id.invitePersonFromTv);

        userNameView.setText(name);
        accountView.setText("帐号：" + ContactUtils.jidToAccount(jid));

        String operateStatus = getIntent().getStringExtra("operateStatus");
        // For a request the user sent, both buttons are hidden and resultView shows a status line
        // for "0", "1" or "2". Any other value leaves resultView as the layout defines it.
        if (senderIsMyself) {
            acceptButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
            if (operateStatus.equals("0")) {
                resultView.setVisibility(View.VISIBLE);
                resultView.setText("等待对方验证");
            } else if (operateStatus.equals("1")) {
                resultView.setVisibility(View.VISIBLE);
                resultView.setText("对方同意了我的好友请求");
            } else if (operateStatus.equals("2")) {
                resultView.setVisibility(View.VISIBLE);
                resultView.setText("对方拒绝了我的好友请求");
            }
        } else {
            // For a received request, only status "0" shows accept. Reject is hidden in all three
            // listed cases, and any other value leaves both buttons as laid out.
            if (operateStatus.equals("0")) {
                acceptButton.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.GONE);
            } else if (operateStatus.equals("1")) {
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
            } else if (operateStatus.equals("2")) {
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
            }
        }
        addMessageViews(senderIsMyself);
        // "noImg" marks a missing image. The thumbnail is preferred and the full photo is used
        // only when the thumbnail is "noImg". When both are "noImg", the avatar keeps the layout's
        // image. The options use the contact placeholder while loading and for an empty URI, and
        // request a 120x120 image.
        if (!thumbUrl.equals("noImg")) { //优先显示缩略图
            DisplayOptions options = new DisplayOptions.Builder().showImageOnLoading(ResourceIds.drawable.ic_contact_used).showImageForEmptyUri(ResourceIds.drawable.ic_contact_used).showImageOnLoading(ResourceIds.drawable.ic_contact_used).size(120,120).build();
            ImageLoader.getInstance().displayImage(thumbUrl, avatarView, options);
        } else if(!photoUrl.equals("noImg")){ //没有缩略图时显示原图
            DisplayOptions options = new DisplayOptions.Builder().showImageOnLoading(ResourceIds.drawable.ic_contact_used).showImageForEmptyUri(ResourceIds.drawable.ic_contact_used).showImageOnLoading(ResourceIds.drawable.ic_contact_used).size(120,120).build();
            ImageLoader.getInstance().displayImage(photoUrl, avatarView, options);
        }
        rejectButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == ResourceIds.id.btn_reject) {
            // This path shows no loading dialog and queues no timeout, and it passes an empty
            // reason string.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new UserSyncService().refuseFriendRequest(friendId, "");
                }
            }).start();
        } else if (viewId == ResourceIds.id.btn_accept) {
            // The loading dialog and its timeout are queued before the worker starts. A
            // SEND_SUCCESS posted from a result event is therefore handled after them and removes
            // the timeout.
            handler.sendEmptyMessage(SHOW_DIALOG);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new UserSyncService().deleteFriend(friendId);
                }
            }).start();

        }
    }

    private static final int SHOW_DIALOG = 10;
    private static final int SEND_SUCCESS = 0;
    private static final int SEND_FAILED = 1;
    /**
     * Used both as a message code and as a delay in milliseconds. The failure case handles the
     * code, and a result message removes it.
     */
    private static final int WAIT_FOR_RESPONSE_TIMEOUT = 30000;
    /**
     * These are instance fields, but as final ints set from constants they are constant
     * expressions and can serve as switch case labels. Their values, 1001 and 1002, do not clash
     * with the other message codes.
     */
    public final int dismissDialogMessage = 1001;
    public final int refuseSuccessMessage = 1002;



    /**
     * Posting to the handler moves the UI work to the main thread, whatever thread delivers the
     * event. The event payload is not read.
     */
    @Subscribe
    public void agreeAddFriendSuccess(UrlHolder url) {
        handler.sendEmptyMessage(SEND_SUCCESS);
    }

    /**
     * A refusal event takes the same success path as an accept, including finish().
     */
    @Subscribe
    public void refuseAddFriendSuccess(TextHolder personKey) {
        handler.sendEmptyMessage(SEND_SUCCESS);
    }


    /**
     * The handler is bound to the main looper because it is created while the activity is being
     * constructed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_DIALOG:
                    if (loadingDialog == null) {
                        loadingDialog = DialogHelper.createLoadingDialog(InviterPersonInfoAct.this,
                                getString(ResourceIds.string.loading));
                    }
                    loadingDialog.show();
                    handler.sendEmptyMessageDelayed(WAIT_FOR_RESPONSE_TIMEOUT, WAIT_FOR_RESPONSE_TIMEOUT);
                    break;
                case SEND_SUCCESS:
                    handler.removeMessages(WAIT_FOR_RESPONSE_TIMEOUT);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (extraDialog != null) {
                        extraDialog.dismiss();
                    }
                    ToastAlone.showToast(getApplicationContext(), "发送成功");
                    finish();
                    break;
                case WAIT_FOR_RESPONSE_TIMEOUT:
                case SEND_FAILED:
                    handler.removeMessages(WAIT_FOR_RESPONSE_TIMEOUT);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastAlone.showToast(getApplicationContext(), "发送失败");
                    break;

                // This only hides the loading dialog and leaves any pending timeout in place, so
                // the failure toast can still appear later.
                case dismissDialogMessage:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;

                // Unlike SEND_SUCCESS, this path keeps the activity open and does not remove the
                // pending timeout.
                case refuseSuccessMessage:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastAlone.showToast(getApplicationContext(), "已成功拒绝好友请求！");

                    break;
            }
        }
    };

    /**
     * 添加消息文本
     */
    private void addMessageViews(Boolean isSenderMyself) {
        // A null or empty list adds nothing and leaves msgLayout as the layout defines it.
        if (msgData != null && msgData.size() > 0) {
            Logger2.logError("msgData" + msgData.size());
            for (GroupItem item : msgData) {
                TextView timeTxt = new TextView(this);
                TextView contentTxt = new TextView(this);
                timeTxt.setTextColor(getResources().getColor(ResourceIds.color.color_999999));
                contentTxt.setTextColor(getResources().getColor(ResourceIds.color.color_666666));

                // The time line comes from item.pinyin and the content line from item.unreadFlag.
                // Concatenating with "" turns a null value into the text "null".
                timeTxt.setText("" + item.pinyin);
                timeTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                contentTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                contentTxt.setText("" + item.unreadFlag);

                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp1.setMargins(0, 12, 0, 0);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.setMargins(0, 12, 0, 12);
                msgLayout.addView(timeTxt, lp1);
                msgLayout.addView(contentTxt, lp2);
            }
            msgLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the signed-in user's info by their own jid and compares its account type with the
     * contact through UserInfoCache.
     */
    private void bindContact(UserInfo2 contactUtils){

        if(contactUtils != null) {
            UserInfo2 userInfo = UserInfoCache.getInstance().getUserInfo(ClientSession.rootNode.currentUser.userBuilder.getJid());
            if(UserInfoCache.getInstance().isSameAccountType(contactUtils, userInfo)) { 


            }

        }
    }

    @Subscribe
    public void ShowVCardEvent(VCardEvents.UserEvent event){
        // Only events for this screen's jid are used. Events with a null user or for another user
        // are ignored.
        if(event.user != null && (jid.equals(event.user.jid))) {

            bindContact(event.user);
        }
    }

}
