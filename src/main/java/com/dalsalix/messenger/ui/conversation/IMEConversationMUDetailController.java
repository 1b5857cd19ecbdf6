/*
 * Runs the screen for one group chat, whose jid comes from the launching intent's "toJid" extra.
 * onCreate builds the title bar and then sets up the conversation: a fragment router, the send
 * panel, and a message list fragment whose data is opened on a worker thread. The latest group
 * notice is loaded on worker threads that are given the shared handler; it is kept in a field and
 * shown in a popup when the second right title button is tapped. Methods marked @Subscribe react
 * to session bus events by finishing the screen, refreshing the title or hiding the send panel for
 * a deleted group. onDestroy undoes the globals set on open and marks the conversation read.
 */
package com.dalsalix.messenger.ui.conversation;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.frag.FragmentRouter;
import com.dalsalix.messenger.message.frag.MessageFragment;
import com.dalsalix.messenger.message.sendpanel.SendPanel;
import com.dalsalix.messenger.notify.NotifyInfo;
import com.dalsalix.messenger.ui.BaseFragmentAct;
import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.ui.group.GroupDetailAct;
import com.dalsalix.messenger.ui.group.GroupNoticeListAct;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.views.SoftKeyboardSizeWatchLayout;

import java.util.ArrayList;

import unnamed.AnalyticsFacade;
import unnamed.AppState;
import unnamed.ChatMessageBatch;
import unnamed.ClientSession;
import unnamed.ContactEntry;
import unnamed.ContactUtils;
import unnamed.ConversationController;
import unnamed.Events;
import unnamed.GroupEvents;
import unnamed.GroupInfo;
import unnamed.GroupMemberLoader;
import unnamed.HistoryPageLoader;
import unnamed.MessageDialog2;
import unnamed.Notice;
import unnamed.ResourceIds;
import unnamed.SyncResult;
import unnamed.Subscribe;
import unnamed.UserInfoCache;
import unnamed.ChatDatabase;
import unnamed.ViewUtils;

/**
 * The activity is also the click listener for the notice popup and the retry callback for the
 * message list.
 */
public class IMEConversationMUDetailController extends BaseFragmentAct implements View.OnClickListener, MessageListFragment.MessageActionListener {
    public TitleBarLayout titleBar;
    public FragmentRouter messageManager;
    /**
     * Written by the worker thread in loadGroupInfo and read in onDestroy, so it stays null if
     * that thread has not finished or the screen closed early.
     */
    private ChatMessageBatch groupInfo;
    private String groupJid;
    private View sendPanel;
    private int noticeIconRes;
    private MessageListFragment messageListFragment;
    /**
     * Created on the first tap of the notice button and reused afterwards; tapping again while it
     * is showing closes it.
     */
    private Dialog noticeDialog;
    /**
     * Newest notice delivered to the handler; while null the popup shows its empty-state text.
     */
    private Notice notice = null;

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, which
     * is the main thread, so messages and posted runnables run on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only the first element of the delivered list is kept; a null or empty list
                // leaves the previous notice in place.
                case 5:
                    ArrayList<Notice> notices = (ArrayList<Notice>) msg.obj;
                    if (notices != null && notices.size() > 0) {
                        notice = notices.get(0);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must exist first, because initConversation sets icons on titleBar.
        initViews();
        initConversation(savedInstanceState);
    }

    /**
     * Returns early and finishes when the jid is empty or the session has no settings; the bus
     * registration and the notice receiver are then never set up.
     */
    private void initConversation(Bundle savedInstanceState) {
        groupJid = getIntent().getStringExtra("toJid");
        if (TextUtils.isEmpty(groupJid) || ClientSession.rootNode.getSession().settings == null) {
            finish();
            ToastAlone.showToast(getApplicationContext(), "聊天对象身份获取失败,请稍后重试!");
            return;
        }
        // These globals keep the open jid and 2 while the screen lives; onDestroy resets them to
        // "" and 0.
        AppGlobals.deviceId = groupJid;
        AppGlobals.versionCode = 2;
        // Registration is what lets the @Subscribe methods below receive events.
        AppState.getSessionHandle().register(this);
        AppState.getSessionHandle().post(new NotifyInfo(groupJid, 2, false));
        // The new-notice icon is picked from a per-group flag, which the notice button clears once
        // the popup is shown.
        if (AccountPrefs.getInstance().hasNewGroupNotice(groupJid)) {
            titleBar.setRightTwoImage(ResourceIds.drawable.ic_groupnotice_new);
        } else {
            titleBar.setRightTwoImage(ResourceIds.drawable.ic_groupnotice);
        }
        // Order matters: updateTitle reads messageListFragment.conversation.draft, which
        // loadGroupInfo sets.
        initMessageFragment(savedInstanceState);
        initSendPanel(savedInstanceState);
        loadGroupInfo();

        updateTitle();
    }

    private void initMessageFragment(Bundle savedInstanceState) {
        // Built from the registry's factories, so fragments can be restored from
        // savedInstanceState.
        messageManager = new FragmentRouter(MessageFragmentRegistry.fragmentFactories, getSupportFragmentManager());
        messageManager.initFragments(savedInstanceState);
        messageManager.updateVoiceSource(groupJid, true);
    }

    /**
     * The list fragment is added right away, while the conversation record is fetched on a
     * separate thread and handed over through applyGroupInfo.
     */
    private void loadGroupInfo() {
        messageListFragment = MessageListFragment.newInstance(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConversationController conversationController = new ConversationController();
                groupInfo = conversationController.openConversation(getApplicationContext(), groupJid);
                // When openConversation returns null, the cached session from the settings is
                // used; either way applyGroupInfo runs on this worker thread, not the UI thread.
                if (groupInfo == null) {
                    groupInfo = ClientSession.rootNode.getSession().settings.getSession(groupJid);
                    applyGroupInfo(groupInfo);
                } else {
                    applyGroupInfo(groupInfo);
                }
            }
        }).start();
        // 显示messagelistfragment
        getSupportFragmentManager().beginTransaction()
                .add(ResourceIds.id.list, messageListFragment).commit();
        // A fragment transaction commit is asynchronous, so this line relies on conversation
        // already existing right after newInstance rather than on the fragment being attached.
        messageListFragment.conversation.draft = groupJid;
    }

    /**
     * The send panel view is cast to SendPanel at each use; it is told the jid and that it is in
     * group mode.
     */
    private void initSendPanel(Bundle savedInstanceState) {
        sendPanel = findViewById(ResourceIds.id.send_panel_bottom);
        ((SendPanel) sendPanel).addPluginFragments(savedInstanceState);
        ((SendPanel) sendPanel).setAccount(groupJid, true);

        GroupInfo groupInfo = ClientSession.rootNode.getNetwork().getCachedGroup(groupJid);
        if (groupInfo != null) {
            // An isDeleted value of 1 marks a deleted group, and the panel is hidden so nothing
            // can be sent.
            if (1 == groupInfo.detail.getGroup().getIsDeleted()) {
                sendPanel.setVisibility(View.GONE);
            }
        }

        // 混合键盘显示隐藏和当键盘被挤上去后是否隐藏更多Panel
        SoftKeyboardSizeWatchLayout watchLayout = (SoftKeyboardSizeWatchLayout) findViewById(ResourceIds.id.keyboard_watch);
        // Keeps the extra panel's height equal to the keyboard height so switching between
        // keyboard and panel keeps the layout stable.
        watchLayout.addKeyboardListener(new SoftKeyboardSizeWatchLayout.OnKeyboardStateListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                ((SendPanel) sendPanel).setMoreClick(false);
                ((SendPanel) sendPanel).setExtraPanelHeight(keyboardHeight);
                ((SendPanel) sendPanel).setVisibility(true);
                ((SendPanel) sendPanel).setKeyboardUp(true);

                // Scrolls down so the newest messages stay visible above the raised keyboard.
                messageListFragment.scrollToBottom();
            }

            @Override
            public void onKeyboardHidden() {
                // If the "more" button caused the keyboard to close, the extra panel stays open in
                // its place; otherwise it is hidden. The flag is then cleared in both cases.
                if (!((SendPanel) sendPanel).getMoreClick()) {
                    ((SendPanel) sendPanel).hideExtraPanel();
                }
                ((SendPanel) sendPanel).setMoreClick(false);
                ((SendPanel) sendPanel).setKeyboardUp(false);
                ((SendPanel) sendPanel).setVisibility(false);
            }
        });
    }

    /**
     * The jid is shown first as a placeholder title, then replaced by the best name available.
     */
    private void updateTitle() {
        titleBar.setTitle(messageListFragment.conversation.draft);
        // A resolved name that is empty or equal to the placeholder "群组" counts as unknown, and
        // the cached group name is tried next. For example, a group not yet in cache shows "群组"
        // while GroupMemberLoader fetches it.
        if (TextUtils.isEmpty(UserInfoCache.getInstance().resolveName(groupJid, true)) || "群组".equals(UserInfoCache.getInstance().resolveName(groupJid, true))) {
            GroupInfo groupInfo = ClientSession.rootNode.getNetwork().getCachedGroup(groupJid);
            if (groupInfo != null) {
                setTitleText(groupInfo.name);
            } else {
                setTitleText("群组");
                if (!TextUtils.isEmpty(groupJid)) {
                    new Thread(new GroupMemberLoader(groupJid, null)).start();
                }
            }
        } else {
            setTitleText(UserInfoCache.getInstance().resolveName(groupJid, true));
        }

        // The receiver is registered only here, after a successful setup, which is why onDestroy
        // tolerates it being absent.
        IntentFilter filter = new IntentFilter("com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController.LOAD_NOTICE");
        registerReceiver(noticeReceiver, filter);

        // The false flag is the one passed on this background load, while the notice button passes
        // true; either loader gets the shared handler.
        new Thread(new HistoryPageLoader(groupJid, false, 0, handler, null)).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the soft keyboard whenever the screen comes back to the front.
        ViewUtils.hideSoftInput(this);
        try {
            SyncResult config = ChatDatabase.roomConfigDao.queryRoomConfig(groupJid);
            // A room config in the error state replaces the notice icon with the muted icon.
            if (config != null && config.isError()) {
                titleBar.setRightTwoImage(ResourceIds.drawable.ic_muted);
            }

            // Called with null because onUpdateTitleGroupName never reads its argument.
            onUpdateTitleGroupName(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setTitleText(String titleStr) {
        // Guards against calls that come before initViews has bound the title bar.
        if (titleBar != null) {
            titleBar.setTitle(titleStr);
        }
    }

    /**
     * Runs on the loader's worker thread.
     */
    private void applyGroupInfo(ChatMessageBatch groupInfo) {
        messageListFragment.conversation.setConversation(groupInfo);
        // 先加载一页
        refreshMessages(true);
    }

    /**
     * Delegates to the list fragment's conversation; the reset argument is not read.
     */
    private void refreshMessages(boolean reset) {
        messageListFragment.conversation.refresh();
    }

    private void initViews() {
        setContentView(ResourceIds.layout.act_conversation_detail);
        titleBar = (TitleBarLayout) findViewById(ResourceIds.id.titlebar_layout);
        titleBar.showRightTwoButton();
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        // Opens group details only when the current target is a group jid; the result comes back
        // as request code 10.
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatMessageBatch.isGroupJid(messageListFragment.conversation.draft)) {
                    Intent intent = new Intent(IMEConversationMUDetailController.this, GroupDetailAct.class);
                    intent.putExtra("groupJID", messageListFragment.conversation.draft);
                    startActivityForResult(intent, 10);
                }

            }
        });

        titleBar.setOnRightTwoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: a tap while the popup is showing only closes it.
                if (null != noticeDialog && noticeDialog.isShowing()) {
                    noticeDialog.dismiss();
                    return;
                }
                // This load runs in the background, so the popup below shows whatever notice was
                // loaded before; the new result updates the field for the next opening.
                new Thread(new HistoryPageLoader(groupJid, true, 0, handler, null)).start();
                if (null == noticeDialog) {
                    noticeDialog = new Dialog(IMEConversationMUDetailController.this, ResourceIds.style.BackgroundAlphaDialog);
                    noticeDialog.setContentView(ResourceIds.layout.item_group_notice);
                    // Tapping the notice row comes back to this activity's onClick.
                    noticeDialog.findViewById(ResourceIds.id.li_item_notice).setOnClickListener(IMEConversationMUDetailController.this);

                    // The popup fills the width and sits at the top center, 50 dp down.
                    WindowManager.LayoutParams params = noticeDialog.getWindow().getAttributes();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.horizontalMargin = 20f;
                    params.y = ViewUtils.dp2px(IMEConversationMUDetailController.this, 50f);
                    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                    noticeDialog.onWindowAttributesChanged(params);
                    noticeDialog.setCancelable(true);
                    noticeDialog.setCanceledOnTouchOutside(true);
                }
                TextView tv_empty = (TextView) noticeDialog.findViewById(ResourceIds.id.tv_empty);
                TextView tvNoticeTitle = (TextView) noticeDialog.findViewById(ResourceIds.id.tv_notice_title);
                TextView tvNoticeContent = (TextView) noticeDialog.findViewById(ResourceIds.id.tv_notice_content);
                TextView tvNoticeAuthor = (TextView) noticeDialog.findViewById(ResourceIds.id.tv_notice_author);
                // With a notice, the title, content and "author date" line are filled in; without
                // one, the empty text is shown and the old fields are blanked.
                if (notice != null) {
                    tv_empty.setVisibility(View.GONE);
                    tvNoticeTitle.setText(notice.title);
                    tvNoticeContent.setText(notice.content);
                    tvNoticeAuthor.setText(notice.author + " " + notice.modifiedDate);
                } else {
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText("暂时没有新公告");
                    tvNoticeTitle.setText("");
                    tvNoticeContent.setText("");
                    tvNoticeAuthor.setText("");
                }
                noticeDialog.show();

                // Clears the per-group new-notice flag that decided the icon in initConversation.
                AccountPrefs.getInstance().setGroupNoticeFlag(false, groupJid);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both paths end in finish(), so this only adds exitPage's extra step when the screen came
        // from a notification.
        exitPage();
    }

    private void exitPage() {
        // 对外部启动模式做特殊处理
        boolean fromNotify = getIntent().getBooleanExtra("fromNotify", false);
        // A launch from a notification also calls AnalyticsFacade init before the screen finishes.
        if (fromNotify) {
            AnalyticsFacade.getInstance().init(IMEConversationMUDetailController.this);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View recordView = findViewById(ResourceIds.id.record_btn);
        // While the record button is visible, touches go to the fragment router instead of the
        // activity's default handling.
        if (recordView != null && recordView.getVisibility() == View.VISIBLE) {
            return messageManager.dispatchTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Subscribe
    public void updateConversationUnread(Events.ConversationChangedEvent conversationChangedEvent) {
        // Only changes for the open conversation count; the read-state work then runs off the UI
        // thread.
        if (conversationChangedEvent.otherId.equals(messageListFragment.conversation.draft)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ConversationController conversationController = new ConversationController();
                    conversationController.conversation = messageListFragment.conversation.conversation;
                    conversationController.listenReadMax();
                }
            }).start();
        }
    }

    /**
     * Takes the same event type as onReceiveExitGroupEvent; this one compares with the list
     * fragment's draft, the other with groupJid.
     */
    @Subscribe
    public void exitGroup(final GroupEvents.JidOnlyEvent event) {
        // Posted to the handler so finish() runs on the main thread; any exception, such as a null
        // draft, is only printed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (messageListFragment.conversation.draft.equals(event.jid)) {
                        IMEConversationMUDetailController.this.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Subscribe
    public void onUpdateTitleGroupName(GroupEvents.GroupInfoEvent event) {
        try {
            GroupInfo groupInfo = ClientSession.rootNode.getNetwork().getCachedGroup(groupJid);
            // Nothing happens when the group is not cached; a deleted group also loses its send
            // panel.
            if (groupInfo != null) {
                setTitleText(groupInfo.name);
                if (1 == groupInfo.detail.getGroup().getIsDeleted()) {
                    sendPanel.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe
    public void onUpdateGroupDeleteState(final GroupEvents.TextEvent event) {
        // The check runs 200 ms later on the main thread and reads the cached group again at that
        // time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (groupJid.equals(event.text)) {
                    GroupInfo groupInfo = ClientSession.rootNode.getNetwork().getCachedGroup(groupJid);
                    if (groupInfo != null) {
                        if (1 == groupInfo.detail.getGroup().getIsDeleted()) {
                            sendPanel.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }, 200);
    }


    /**
     * Asks before resending a failed text; the button labelled "取消" does nothing, and "确定" passes
     * the id and text to the fragment the router finds for that text.
     */
    @Override
    public void onRetry(final long messageId, final String text) {
        MessageDialog2.Builder builder = new MessageDialog2.Builder(this);
        builder.setMessage(getString(ResourceIds.string.chat_message_resend_prompt));
        builder.setPositiveButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Fragment f = messageManager.findFragment(text);
                // Nothing is resent unless the lookup yields a MessageFragment.
                if (f instanceof MessageFragment) {
                    ((MessageFragment) f).sendText(messageId, text);
                }
            }
        });

        builder.build().show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the notice row closes the popup and opens the full notice list only when a
            // notice has loaded.
            case ResourceIds.id.li_item_notice:
                if (noticeDialog != null) {
                    noticeDialog.dismiss();
                }
                if (notice != null) {
                    if (0 != noticeIconRes) {
                        titleBar.setRightTwoImage(noticeIconRes);
                    }
                    Intent i = new Intent(IMEConversationMUDetailController.this, GroupNoticeListAct.class);
                    i.putExtra("groupJID", groupJid);
                    startActivity(i);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the result, returning from group details tells listeners that this jid changed
        // and refreshes the title.
        if (requestCode == 10) {
            Events.UserChangedEvent changedEvent = new Events.UserChangedEvent();
            changedEvent.jid = groupJid;
            AppState.getSessionHandle().post(changedEvent);//通知上层更新界面渲染

            onUpdateTitleGroupName(null);
        }
        // RESULT_OK from group details closes this screen too, unless it is already finishing.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            if (isFinishing()) {
                return;
            }
            exitPage();
        }

        // A contact picked for a mention is inserted into the send panel.
        if (requestCode == 11 && resultCode == RESULT_OK && sendPanel instanceof SendPanel) {
            ContactEntry contactEntry = (ContactEntry) data.getSerializableExtra("groupUser");
            if (contactEntry != null) {
                String userName = "";
                if (!TextUtils.isEmpty(contactEntry.email)) {
                    userName = contactEntry.email;
                } else {
                    userName = UserInfoCache.getInstance().getDisplayName(contactEntry.name);
                    if (TextUtils.isEmpty(userName)) {
                        userName = contactEntry.phone;
                    }
                }
                ((SendPanel) sendPanel).sendInputData(userName + "\u3000", userName + "\u3000", contactEntry.name);
            }
        }
    }

    /**
     * Reloads notices only when the broadcast names this group; broadcasts for other groups are
     * ignored.
     */
    BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController.LOAD_NOTICE".equals(intent.getAction())) {
                String gJid = intent.getStringExtra("groupJid");
                if (!TextUtils.isEmpty(gJid) && gJid.equals(groupJid)) {
                    new Thread(new HistoryPageLoader(groupJid, false, 0, handler, null)).start();
                }
            }
        }
    };

    @Subscribe
    public void onReceiveExitGroupEvent(final GroupEvents.JidOnlyEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the exit if the screen is already closing, for example because exitGroup
                // ran first for the same event.
                if (isFinishing()) {
                    return;
                }
                if (event != null && event.jid.equals(groupJid)) {
                    handler.sendEmptyMessage(10002);
                    exitPage();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppGlobals.deviceId = "";
        AppGlobals.versionCode = 0;
        // When a conversation was loaded, its unread count is set to 0 and listeners are told
        // before the read state is processed on a worker thread.
        if (groupInfo != null) {
            groupInfo.unreadCount = 0;
            Events.ConversationUpdatedEvent updatedEvent = new Events.ConversationUpdatedEvent();
            updatedEvent.conversation = groupInfo;
            AppState.getSessionHandle().post(updatedEvent);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ConversationController conversationController = new ConversationController();
                    conversationController.conversation = groupInfo;
                    conversationController.listenReadMax();
                }
            }).start();
        }
        try {
            unregisterReceiver(noticeReceiver);
        } catch (IllegalArgumentException ex) {
            // the receiver is only registered once the conversation was set up
        }
    }
}
