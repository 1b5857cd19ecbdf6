/*
 * Resolves a group either from explicit extras or from a join link in the Intent's data URI, shows
 * its details, and lets the user enter it or apply to join. initData fills groupJid, shows a
 * loading dialog through the handler and starts a background group-list load. The RefreshEvent
 * handled by showGroupList sets isMember from the network cache and requests group info. The
 * matching GroupInfoEvent hides the dialog, fills name and avatar and enables the button with the
 * right label. JoinGroup then opens the group conversation or sends a join request, closing the
 * screen three seconds after a successful response.
 */
package com.dalsalix.messenger.ui.group;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController;
import com.dalsalix.messenger.utils.EscapeUnescape;
import com.dalsalix.messenger.widget.CircleImageView;

import java.net.URLDecoder;

import unnamed.ChatMessage;
import unnamed.ClientSession;
import unnamed.DialogHelper;
import unnamed.DisplayOptions;
import unnamed.GroupEvents;
import unnamed.ImageLoader;
import unnamed.ResourceIds;
import unnamed.SendPacketCallback;
import unnamed.Subscribe;

public class JoinGroupAct extends BaseAct {

    /**
     * Set by showGroupList from the cached group list; decides whether JoinGroup opens the chat or
     * sends an application.
     */
    boolean isMember;

    String groupJid;
    String groupName;
    String groupImg;
    /**
     * The empty default is overwritten in initData by the extra, which may be null.
     */
    String groupDescription = "";

    //native群加入
    Boolean fromNative;

    TextView descriptionView;

    TextView nameView;

    CircleImageView avatarView;

    Button joinButton;

    TitleBarLayout titleBar;

    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.act_join_group);
        titleBar = (TitleBarLayout) findViewById(ResourceIds.id.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoinGroupAct.this.finish();
            }
        });
        // initViews must run first, because initData may call refreshView, which writes into the
        // bound views.
        initViews();
        initData();

    }

    private void initViews(){
        descriptionView = (TextView) findViewById(ResourceIds.id.joinGroup);
        nameView = (TextView) findViewById(ResourceIds.id.joinGroupName);
        avatarView = (CircleImageView) findViewById(ResourceIds.id.joinGroupImg);
        joinButton = (Button) findViewById(ResourceIds.id.joinBtn);
        // Stays unclickable until group info for this JID arrives in showGroupInfo.
        joinButton.setClickable(false);
    }

    private void initData() {
        fromNative = getIntent().getBooleanExtra("fromNative", false);
        groupDescription = getIntent().getStringExtra("groupDescription");
        if(fromNative){
            groupJid = getIntent().getStringExtra("groupJid");
            groupName = getIntent().getStringExtra("groupName");
            groupImg = getIntent().getStringExtra("groupImg");
            refreshView();
        }else{
            Uri uri = getIntent().getData();
            // Only URIs whose text contains the join host are read; any other leaves groupJid
            // null, so no loading starts.
            if (uri != null && uri.toString().contains("join.group.ime")) {
                groupJid = uri.getQueryParameter("groupJid");
                if (groupJid != null) {
                    try {
                        // The parameter is URL-decoded and then unescaped; if either step throws,
                        // groupJid keeps the raw value read just above.
                        groupJid = EscapeUnescape.unescape(URLDecoder.decode(uri.getQueryParameter("groupJid"), "utf-8"));
                        // A bare JID gets the fixed room suffix, so a plain id and an
                        // already-suffixed one end up as the same full JID, the form later used to
                        // look up the cache.
                        if(!groupJid.endsWith("#muc@chatapp.example")){
                            groupJid += "#muc@chatapp.example";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Loading starts only when a JID is known: the dialog is shown first, then the list load
        // runs off the main thread, and showGroupList subscribes to the RefreshEvent that
        // continues the chain.
        if (!TextUtils.isEmpty(groupJid)) {
            handler.sendEmptyMessage(0x000000);
            new Thread(new Runnable() { //获取群列表（随后获取群信息）
                @Override
                public void run() {
                    ClientSession.rootNode.friendManager.loadGroupList();
                }
            }).start();
        }

    }

    /**
     * Each field is applied only when non-empty, so a missing value never clears what is already
     * on screen.
     */
    private void refreshView() {
        if (!TextUtils.isEmpty(groupName)) {
            nameView.setText(groupName);
        }
        if (!TextUtils.isEmpty(groupImg)) {
            DisplayOptions options = new DisplayOptions.Builder()
                    .showImageOnLoading(ResourceIds.drawable.ic_groupchat_holo).showImageOnFail(ResourceIds.drawable.ic_groupchat_holo).build();
            ImageLoader.getInstance().displayImage(groupImg, avatarView, options);
        }
        if(!TextUtils.isEmpty(groupDescription)){
            descriptionView.setText(groupDescription);
        }
    }

    /**
     * Button click handler. A member is sent to the conversation screen with the group JID as
     * toJid; otherwise the button is disabled and the application is sent on a worker thread.
     */
    public void JoinGroup(View v){
        if(isMember){ //是群成员 直接进入群聊
            Intent groupIntent = new Intent();
            groupIntent.setClass(this,IMEConversationMUDetailController.class);
            groupIntent.putExtra("toJid", groupJid);
            startActivity(groupIntent);
        } else {
            joinButton.setClickable(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The request text includes the group name when it is known.
                    String message = TextUtils.isEmpty(groupName) ? "我要入群" : "我要加入群(" + groupName+ ")";
                    ClientSession.rootNode.friendManager.sendApplyGroup(groupJid, message, new SendPacketCallback(){
                        @Override
                        public void onSendPacketResponse(int subCmd, ChatMessage chatMsg, PIMEMessage.SendPacketRspOrBuilder response) {
                            // Only subCmd 1 with a non-null response whose ret is zero counts as
                            // success; other responses cause no UI change here.
                            if(subCmd == 1 && response != null && response.getRet() == 0){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(JoinGroupAct.this.getApplicationContext(),
                                                "等待群主审核", Toast.LENGTH_SHORT)
                                                .show();
                                        // The delayed finish checks isFinishing again when it
                                        // runs, since the user may leave the screen during the
                                        // three seconds.
                                        if (handler != null && !isFinishing()) {
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isFinishing()){
                                                        finish();
                                                    }
                                                }
                                            }, 3000);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Message 0 shows the loading dialog and arms a 5-second timeout as message 1. Messages 1 and
     * 2, the timeout or arrived group info, cancel any pending timeout and dismiss the dialog.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x000000:
                    // The dialog is created lazily and reused across loads.
                    if (loadingDialog == null) {
                        loadingDialog = DialogHelper.createLoadingDialog(JoinGroupAct.this, "正在加载中...");
                    }
                    loadingDialog.show();
                    handler.sendEmptyMessageDelayed(0x000001, 5000);
                    break;
                case 0x000001:
                case 0x000002:
                    handler.removeMessages(0x000001);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Runs on each group list refresh. isMember is reset first so an old true cannot survive, then
     * holds only when the cache has this JID and the group is not flagged deleted (IsDeleted 1).
     * Group info is requested either way.
     */
    @Subscribe
    public void showGroupList(GroupEvents.RefreshEvent event) {
        isMember = false;
        if (ClientSession.rootNode.getNetwork().cache.containsKey(groupJid)&&1 != ClientSession.rootNode.getNetwork().cache.get(groupJid).detail.getGroup().getIsDeleted()) {
            isMember = true;
        }
        ClientSession.rootNode.friendManager.loadGroupInfo(groupJid);
    }

    /**
     * Ignores events with no group or for a different JID. For this group it cancels the loading
     * timeout, then updates the views on the UI thread.
     */
    @Subscribe
    public void showGroupInfo(final GroupEvents.GroupInfoEvent event) {
        if(event.group == null){
            return;
        }
        if(!event.group.getGroupJid().equals(groupJid)){
            return;
        }
        handler.sendEmptyMessage(0x000002);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The label depends on isMember, which showGroupList set before requesting this
                // info.
                joinButton.setClickable(true);
                groupName = event.group.getName();
                groupImg = event.group.getBigAvatar();
                refreshView();
                if (isMember){
                    joinButton.setText("进入群聊");
                }else{
                    joinButton.setText("加入群聊");
                }
            }
        });

    }

}
