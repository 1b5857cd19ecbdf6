/*
 * Runs one chat screen for the jid given in the "toJid" extra. It builds the message fragment
 * router, the send panel and the message list, then loads the conversation on a worker thread and
 * hands it to the list fragment. This setup happens only when the jid is non-empty and the session
 * settings exist; otherwise the screen closes with a toast. While open, the screen marks the chat
 * through AppGlobals and listens on the session event bus for conversation and contact changes. On
 * destroy it clears those globals, zeroes the unread count and runs listenReadMax in the
 * background.
 */
package com.dalsalix.messenger.ui.conversation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.message.frag.FragmentRouter;
import com.dalsalix.messenger.message.frag.MessageFragment;
import com.dalsalix.messenger.message.sendpanel.SendPanel;
import com.dalsalix.messenger.notify.NotifyInfo;
import com.dalsalix.messenger.ui.BaseFragmentAct;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.views.SoftKeyboardSizeWatchLayout;

import unnamed.AnalyticsFacade;
import unnamed.ChatMessageBatch;
import unnamed.ClientSession;
import unnamed.ConversationController;
import unnamed.Events;
import unnamed.MessageDialog2;
import unnamed.ResourceIds;
import unnamed.AppState;
import unnamed.Subscribe;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.VCardEvents;
import unnamed.ViewUtils;

/**
 * 消息会话详情界面
 */
public class IMEConversationDetailController extends BaseFragmentAct implements MessageListFragment.MessageActionListener {

    /**
     * Set only by the loadConversation worker thread, so it is null until that thread finishes.
     */
    private ChatMessageBatch conversation;

    /**
     * Routes between message fragments built from MessageFragmentRegistry. onTouchEvent and
     * onRetry use it, and it exists only after handleIntent passes both checks.
     */
    public FragmentRouter messageAdapter;

    public TitleBarLayout titleBar;

    public String jid;

    private View sendPanel;

    private MessageListFragment messageListFragment;

    private SoftKeyboardSizeWatchLayout keyboardWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first: setupSpecialTitle uses titleBar, and initSendPanel looks up
        // views in the content view set there.
        initViews();
        handleIntent(savedInstanceState);
    }

    private void handleIntent(Bundle savedInstanceState) {
        jid = getIntent().getStringExtra("toJid");
        // An empty or missing jid ends the screen before any registration or fragment setup.
        if (TextUtils.isEmpty(jid)) {
            finish();
            ToastAlone.showToast(getApplicationContext(), "聊天对象身份获取失败,请稍后重试!");
        } else {
            if (ClientSession.rootNode.getSession().settings != null) {
                // These globals hold the open chat's jid and 1 only while this screen lives;
                // onDestroy resets them to an empty string and 0.
                AppGlobals.deviceId = jid;
                AppGlobals.versionCode = 1;
                // Registering before the fragments are built lets the Subscribe methods below
                // receive events from the start.
                AppState
                        .getSessionHandle()
                        .register(this);
                AppState
                        .getSessionHandle()
                        .post(new NotifyInfo(jid, 1, false));
                // setupSpecialTitle may hide sendPanel, so initSendPanel must run before it.
                initMessageAdapter(savedInstanceState);
                initSendPanel(savedInstanceState);
                loadConversation();
                setupSpecialTitle();
            } else {
                finish();
                ToastAlone.showToast(getApplicationContext(), "聊天对象身份获取失败,请稍后重试!");
            }
        }
    }

    private void initMessageAdapter(Bundle savedInstanceState) {
        messageAdapter = new FragmentRouter(MessageFragmentRegistry.fragmentFactories, getSupportFragmentManager());
        // The saved state is passed on so that fragments can be restored after recreation; the
        // router is then pointed at this jid.
        messageAdapter.initFragments(savedInstanceState);
        messageAdapter.updateVoiceSource(jid, false);
    }

    private void loadConversation() {
        // 加载界面
        messageListFragment = MessageListFragment.newInstance(
                false);

        // The conversation is opened off the main thread. When the controller returns null, the
        // session settings supply one instead, and either result goes to showConversation on this
        // worker thread. messageListFragment is assigned before the thread starts, so
        // showConversation can always reach it.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        ConversationController controller = new ConversationController();
                        conversation = controller.openConversation(getApplicationContext(),
                                jid);
                        if (conversation == null) {
                            conversation = ClientSession.rootNode.getSession().settings.getSession(jid);

                            showConversation(conversation);

                        } else {
                            showConversation(conversation);
                        }
                    }
                }
        ).start();
        getSupportFragmentManager().beginTransaction().add(ResourceIds.id.list,
                messageListFragment).commit();
        // draft is given this chat's jid; updateConversationUnread compares incoming events
        // against it.
        messageListFragment.conversation.draft = jid;
    }

    private void initSendPanel(Bundle savedInstanceState) {
        sendPanel = findViewById(ResourceIds.id.send_panel_bottom);
        ((SendPanel) sendPanel).addPluginFragments(savedInstanceState);
        ((SendPanel) sendPanel).setAccount(jid, false);

        keyboardWatcher = (SoftKeyboardSizeWatchLayout) findViewById(ResourceIds.id.keyboard_watch);

        // When the keyboard appears, the extra panel takes the keyboard's height and the list
        // scrolls to the bottom. When it hides, the extra panel is hidden unless the more-click
        // flag was set, and both flags are then cleared.
        keyboardWatcher.addKeyboardListener(
                new SoftKeyboardSizeWatchLayout.OnKeyboardStateListener() {
                    @Override
                    public void onKeyboardShown(int keyboardSize) {// 软键盘打开
                        ((SendPanel) sendPanel).setMoreClick(false);
                        ((SendPanel) sendPanel).setExtraPanelHeight(keyboardSize);
                        ((SendPanel) sendPanel).setVisibility(true);
                        ((SendPanel) sendPanel).setKeyboardUp(true);
                        messageListFragment.scrollToBottom();

                    }

                    @Override
                    public void onKeyboardHidden() {// 软键盘关闭
                        if (!((SendPanel) sendPanel).getMoreClick()) {
                            ((SendPanel) sendPanel).hideExtraPanel();
                        }
                        ((SendPanel) sendPanel).setMoreClick(false);
                        ((SendPanel) sendPanel).setKeyboardUp(false);
                        ((SendPanel) sendPanel).setVisibility(false);
                    }
                });

    }

    private void setupSpecialTitle() {
        setTitle(UserInfoCache
                .getInstance()
                .resolveName(jid, false));
        // The system notification chat loses both the send panel and the title bar's right text,
        // so it can be neither answered nor configured here. The pay account only loses the right
        // text.
        if ("system.notification@chatapp.example".equals(jid)) {
            sendPanel.setVisibility(View.GONE);
            titleBar.hideRightText();
        }
        if (!TextUtils.isEmpty(jid) && jid.equals("edu#pay@chatapp.example")) {
            titleBar.hideRightText();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the soft keyboard closed each time the screen returns to the foreground.
        ViewUtils.hideSoftInput(this);
    }

    private void showConversation(ChatMessageBatch conversation) {
        messageListFragment.conversation.setConversation(conversation);
        refreshMessages(true);
    }

    private void refreshMessages(boolean isFirst) {
        messageListFragment.conversation.refresh();
    }

    private void initViews() {
        setContentView(ResourceIds.layout.act_conversation_detail);
        titleBar = (TitleBarLayout) findViewById(ResourceIds.id.titlebar_layout);

        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the jid under the same "toJid" key that ChatSettingAct reads.
                startActivity(new Intent(IMEConversationDetailController.this, ChatSettingAct.class).putExtra("toJid", jid));
            }
        });
    }

    public void setTitle(String name) {
        if (titleBar != null) {
            titleBar.setTitle(name);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // exitPage runs after the default back handling, which adds the analytics init for
        // notification launches before finish.
        exitPage();
    }

    private void exitPage() {
        // Both branches finish the screen. Opened from a notification, it opens the main window
        // first.
        if (getIntent().getBooleanExtra("fromNotify", false)) {
            AnalyticsFacade.getInstance().init(this);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 短语音
        View recordBtn = findViewById(ResourceIds.id.record_btn);
        // While the record button exists and is visible, touches reaching the activity go to the
        // message router and its result is returned; otherwise default handling applies.
        if (recordBtn != null) {
            if (recordBtn.getVisibility() == View.VISIBLE) {
                return messageAdapter.dispatchTouch(event);
            }
        }
        return super.onTouchEvent(event);
    }

    @Subscribe
    public void updateConversationUnread(Events.ConversationChangedEvent event) {
        // Only events whose otherId equals this chat's jid, held in draft, start listenReadMax. It
        // runs on a new thread against the list fragment's current conversation.
        if (event.otherId.equals(messageListFragment.conversation.draft)) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            ConversationController controller = new ConversationController();
                            controller.conversation = messageListFragment.conversation.conversation;
                            controller.listenReadMax();
                        }
                    }
            ).start();
        }
    }

    @Override
    public void onRetry(long internalId, String ext) {
        // Asks before resending a failed message. The button labelled "确定" carries the resend: it
        // looks up the fragment registered under ext and, if it is a MessageFragment, resends
        // internalId with ext. The other button only closes the dialog.
        MessageDialog2.Builder builder = new MessageDialog2.Builder(this);
        builder.setMessage(getString(ResourceIds.string.chat_message_resend_prompt));
        builder.setPositiveButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
        builder.setNegativeButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Fragment messageFragment = messageAdapter
                                .findFragment(ext);
                        if (messageFragment instanceof MessageFragment) {
                            ((MessageFragment) messageFragment).sendText(internalId,
                                    ext);
                        }
                    }
                });
        builder.build().show();
    }

    @Subscribe
    public void ShowVCardEvent(VCardEvents.UserEvent userEvent) {
        if (userEvent.user != null) {
            UserInfo2 contact = userEvent.user;
            // Only a contact whose jid matches this chat refreshes the title, since the event can
            // carry any contact.
            if (jid != null && jid.equals(contact.jid)) {
                setTitle(UserInfoCache
                        .getInstance()
                        .resolveName(jid, false));
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppGlobals.deviceId = "";
        AppGlobals.versionCode = 0;

        // Skipped when the worker thread has not produced a conversation. Otherwise the unread
        // count is set to 0 locally and broadcast as a ConversationUpdatedEvent before
        // listenReadMax runs on a new thread.
        if (conversation != null) {
            conversation.unreadCount = 0;
            Events.ConversationUpdatedEvent updateEvent = new Events.ConversationUpdatedEvent();
            updateEvent.conversation = conversation;
            AppState.getSessionHandle().post(updateEvent);
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            ConversationController controller = new ConversationController();
                            controller.conversation = conversation;
                            controller.listenReadMax();
                        }
                    }
            ).start();
        }

    }

}
