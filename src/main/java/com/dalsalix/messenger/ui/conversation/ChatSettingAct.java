/*
 * Shows the per-chat settings for the contact whose jid arrives in the "toJid" extra: the
 * contact's name and avatar, a pin-to-top switch and a mute switch. onCreate binds views, reads
 * the stored conversation and the cached contact, sets the switches from the stored conversation,
 * and only then attaches listeners. Each switch change is written to three places, then a
 * SyncStartedEvent is posted: the session settings, the conversation table and the room config
 * table. A later user-info event redraws the header.
 */
package com.dalsalix.messenger.ui.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.widget.CircleImageView;
import com.dalsalix.messenger.widget.SlideSwitchView;

import unnamed.ChatDatabase;
import unnamed.ChatMessageBatch;
import unnamed.ClientSession;
import unnamed.DisplayOptions;
import unnamed.Events;
import unnamed.ImageLoader;
import unnamed.ResourceIds;
import unnamed.Subscribe;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.VCardEvents;
import unnamed.AppState;

/***
 * @desc 聊天界面展示选项
 * @className ChatSettingAct
 */
public class ChatSettingAct extends BaseAct {
    private SlideSwitchView topSwitch, notifySwitch;
    public TitleBarLayout titleBar;

    /**
     * The stored conversation between the current user and targetJid. It stays null when the DAO
     * finds none, and syncSwitches then leaves both switches as the layout set them.
     */
    ChatMessageBatch conversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.act_chat_setting);
        // bindViews comes first because loadData can call showContact, which writes to otherName
        // and avatarView. Listeners come last, so the states restored by syncSwitches are set
        // before any listener exists and cannot reach setDialogTop or setMessageNotify.
        bindViews();
        loadData();
        syncSwitches();
        bindListeners();
    }

    String targetJid = "";

    private void loadData() {
        targetJid = getIntent().getStringExtra("toJid");
        conversation = ChatDatabase.conversationDao.getConversation(ClientSession.rootNode.currentUser.userBuilder.getJid(), targetJid);


        // The cached contact is shown at once if present. fetchUserInfoAsync asks for fresh data,
        // which ShowVCardEvent later draws.
        UserInfo2 contact = UserInfoCache.getInstance().getUserInfo(targetJid);
        UserInfoCache.getInstance().fetchUserInfoAsync(targetJid);
        if (contact != null) {
            showContact(contact);
        }
    }

    private void showContact(UserInfo2 contact) {

        // A null contact changes nothing. An empty name shows a placeholder text, and an empty
        // photoUrl leaves the avatar view untouched.
        if (contact != null) {
            otherName.setText(TextUtils.isEmpty(contact.name) ? "暂无名称" : contact.name);
            if (!TextUtils.isEmpty(contact.photoUrl)) {
                // The same contact drawable is used while loading and on failure, and the image is
                // requested at 120 by 120.
                DisplayOptions options = new DisplayOptions.Builder()
                        .showImageOnLoading(ResourceIds.drawable.ic_contact_used)
                        .showImageOnFail(ResourceIds.drawable.ic_contact_used)
                        .showImageOnLoading(ResourceIds.drawable.ic_contact_used)
                        .size(120, 120)
                        .build();
                ImageLoader.getInstance().displayImage(contact.photoUrl, avatarView, options);
            }
        }
    }

    private void bindViews() {
        titleBar = (TitleBarLayout) findViewById(ResourceIds.id.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        notifySwitch = (SlideSwitchView) findViewById(ResourceIds.id.message_notify_checkbox);
        topSwitch = (SlideSwitchView) findViewById(ResourceIds.id.top_dialog_checkbox);
        avatarView = (CircleImageView) findViewById(ResourceIds.id.other_avator);
        otherName = (TextView) findViewById(ResourceIds.id.other_name);
    }

    private void bindListeners() {
        topSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDialogTop(targetJid, isChecked);
            }
        });


        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setMessageNotify(targetJid, isChecked);
            }
        });

        avatarView.setEnabled(true);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatSettingAct.this, ProfileAct.class);
                intent.putExtra("self_jid", targetJid);
                intent.putExtra("canOperate", true);
                startActivity(intent);
            }
        });
    }

    void syncSwitches() {
        if (conversation != null) {
            // Pinned is checked when fixedtop equals 1. The notify switch ends up checked only
            // when muted equals -1, so checked means muted, matching setMessageNotify, which
            // stores -1 for checked.
            boolean top = conversation.conversation.getFixedtop() == 1;
            topSwitch.setChecked(top);
            boolean notify = conversation.conversation.getMuted() != -1;
            notifySwitch.setChecked(!notify);
        }
    }

    void setDialogTop(String otherId, Boolean isChecked) {
        ClientSession.rootNode.getSession().settings.setPinned(otherId,
                isChecked);
        // The conversation row is keyed by the current user's jid plus otherId, while the room
        // config uses 1 for pinned and 0 for not pinned.
        ChatDatabase.conversationDao.setConversationTop(ClientSession.rootNode.currentUser.userBuilder.getJid(), otherId,
                isChecked);
        ChatDatabase.roomConfigDao.setRoomTop(otherId,
                isChecked ? 1 : 0);

        AppState.getSessionHandle().post(new Events.SyncStartedEvent());
    }

    void setMessageNotify(String otherId, Boolean isChecked) {
        ClientSession.rootNode.getSession().settings.setMuted(otherId,
                isChecked);
        ChatDatabase.conversationDao.setConversationMuted(ClientSession.rootNode.currentUser.userBuilder.getJid(), otherId,
                isChecked);
        // Checked maps to -1 and unchecked to 0; syncSwitches reads -1 back as checked.
        ChatDatabase.roomConfigDao.setRoomDisturb(otherId,
                isChecked ? -1 : 0);
        AppState.getSessionHandle().post(new Events.SyncStartedEvent());
    }

    TextView otherName;

    CircleImageView avatarView;

    @Subscribe
    public void ShowVCardEvent(VCardEvents.UserEvent userEvent) {
        // Redraws the header from whichever user the event carries; showContact skips a null user.
        showContact(userEvent.user);
    }
}
