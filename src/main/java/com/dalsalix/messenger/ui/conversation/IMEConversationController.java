package com.dalsalix.messenger.ui.conversation;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.ui.contact.IMEContactControllerAct;
import com.dalsalix.messenger.ui.search.SearchForAllAct;
import com.dalsalix.messenger.utils.KickoffManager;
import com.dalsalix.messenger.utils.NetworkUtilC;
import com.dalsalix.messenger.widget.cubeptr.header.PtrClassicDefaultHeader;
import com.dalsalix.messenger.widget.cubeptr.headercontainer.PtrClassicFrameLayout;
import com.dalsalix.messenger.widget.cubeptr.headercontainer.PtrDefaultHandler;
import com.dalsalix.messenger.widget.cubeptr.headercontainer.PtrFrameLayout;
import com.dalsalix.messenger.widget.cubeptr.headercontainer.PtrHandler;
import com.dalsalix.messenger.widget.cubeptr.util.PtrLocalDisplay;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppController;
import unnamed.AppState;
import unnamed.ChatMessageBatch;
import unnamed.ClientSession;
import unnamed.Counter;
import unnamed.DialogHelper;
import unnamed.Events;
import unnamed.LogoutEvent;
import unnamed.MessageListPresenter;
import unnamed.ResourceIds;
import unnamed.Subscribe;

/**
 * 消息会话管理
 *
 */
public class IMEConversationController extends BaseFrag implements
        View.OnClickListener {

    private ListView listView;

    private List<ChatMessageBatch> conversations;

    private ConversationAdapter adapter;

    protected TitleBarLayout titleBar;

    private Dialog menuDialog;

    private View headerView;
    private View searchView;

    private PtrClassicFrameLayout refreshLayout;

    LinearLayout headerLayout;

    /**
     * Runs on the thread that creates the fragment. The adapter is given this handler and can send
     * UPDATE_LIST_DATA to redraw the list from there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_LIST_DATA:
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ignored while a refresh is running, so a second tap does not start another sync.
     */
    public void scrollToTopAndRefresh() {
        if (refreshLayout != null && !refreshLayout.isRefreshing()) {
            listView.setSelection(0);
            refreshLayout.autoRefresh();
        }
    }

    /**
     * List刷新
     */
    private final static int UPDATE_LIST_DATA = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The header is inflated with no parent because ListView.addHeaderView attaches it itself.
        headerView = inflater.inflate(ResourceIds.layout.header_conversation, null);
        View view = View.inflate(getActivity(), ResourceIds.layout.frag_conversation_list,
                null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = (TitleBarLayout) view.findViewById(ResourceIds.id.titlebar_layout);

        // 添加右方按钮
        titleBar.setOnRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null == menuDialog) {
                    menuDialog = DialogHelper
                            .createMoreActionDialog(getActivity());
                }
                menuDialog.show();
            }
        });

        titleBar.setOnRightTwoClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),
                        IMEContactControllerAct.class));
            }
        });
        titleBar.setRightTwoImage(ResourceIds.drawable.icon_contact);
        titleBar.showRightTwoButton();

        searchView = view.findViewById(ResourceIds.id.include_search);
        searchView.setOnClickListener(this);

        refreshLayout = (PtrClassicFrameLayout) view
                .findViewById(ResourceIds.id.ptrheader_list_view_frame);

        listView = (ListView) view.findViewById(ResourceIds.id.chat_list_v);

        headerLayout = (LinearLayout) headerView
                .findViewById(ResourceIds.id.linearHeaderConversation);

        // 添加列表头部
        listView.addHeaderView(headerView);

        // The list starts empty on every view creation and is filled from the conversation store
        // by showConversationList.
        conversations = new ArrayList<ChatMessageBatch>();

        if (adapter == null) {
            adapter = new ConversationAdapter(getActivity(), handler);
            listView.setAdapter(adapter);
        }

        initRefreshHeader();

        // Fills the list from the store at once, without waiting for a sync event.
        showConversationList(new Events.SyncStartedEvent());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            // 如果没有数据的话自动刷新
            if (conversations != null &&
                    conversations.size() <= 0 && refreshLayout != null
                    && !refreshLayout.isRefreshing()) {
                refreshLayout.autoRefresh();
            }
        }
    }

    private void initRefreshHeader() {
        // 设置刷新主题
        final PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(
                getActivity());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setUp(refreshLayout);
        // 把主题添加到布局中
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);

        refreshLayout.setKeepHeaderWhenRefresh(true);

        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Kickoff and sync run off the UI thread. The spinner is not stopped here; it
                // stops when a RefreshEvent or SyncStartedEvent reaches finishRefresh.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        KickoffManager.INSTANCE.kickoffByInternet();
                        ClientSession.rootNode.dbManager.startSync();
                    }
                }).start();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                                             View content, View header) {
                // A pull starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });
    }

    /**
     * RPC状态变更
     */
    @Subscribe
    public void onRpcStateChange(final Counter state) {
        updateTitleByState(state);
    }

    @Subscribe
    public void showUnReadConversionList(final Events.RefreshEvent event) {
        // Every refresh result ends the pull spinner, even when nothing is unread.
        finishRefresh();
        if (ClientSession.rootNode.getSession().state.sessions != null && ClientSession.rootNode.getSession().state.sessions.size() != 0) {
            // Unread counts are reloaded on the handler thread. A failure in one conversation is
            // logged and stops the loop, but the list reload below still happens.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (ChatMessageBatch c : ClientSession.rootNode.getSession().state.sessions) {
                            c.reloadUnread();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AppState.getSessionHandle().post(new Events.SyncStartedEvent());
                }
            });
        }
    }

    /**
     * 会话列表 更新
     */
    @Subscribe
    public void showConversationList(final Events.SyncStartedEvent event) {
        finishRefresh();
        // Posted to the handler so the adapter's list is only changed on its thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<ChatMessageBatch> list =
                        ClientSession.rootNode.getSession().settings.getSessions();
                // An empty or missing store list leaves the current rows in place instead of
                // blanking the screen.
                if (null == list || list.size() == 0) {
                    return;
                }
                conversations.clear();
                // The list is copied, so later changes to the store's list do not reach the
                // adapter until the next event.
                conversations.addAll(new ArrayList<ChatMessageBatch>(list));
                adapter.conversationList = conversations;
                adapter.notifyDataSetChanged();
                // Tells other screens, such as an open chat, that the conversation data was
                // reloaded.
                AppState.getSessionHandle().post(new Events.ConversationChangedEvent());
            }
        });
    }

    @Subscribe
    public void delGroupSuccess(final Events.ConversationRemovedEvent event) {
        if (event != null) {
            if (ClientSession.rootNode.getSession().state.sessions != null) {
                for (ChatMessageBatch c : ClientSession.rootNode.getSession().state.sessions) {
                    if (c.conversation.getOtherid().equals(event.otherId)) {
                        ClientSession.rootNode.getSession().state.sessions
                                .remove(c);
                    }
                }
            }
            // The list is reloaded even when no unread entry matched the removed conversation.
            showConversationList(new Events.SyncStartedEvent());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void loginOutEvent(LogoutEvent unReadCountEvent) {
        // On logout the shared list is cleared at once, so the next account never sees the old
        // rows.
        if (adapter != null && adapter.conversationList != null) {
            adapter.conversationList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    private void finishRefresh() {
        if (refreshLayout != null) {
            // The 500 ms delay keeps the header visible briefly, even when the sync result arrives
            // immediately.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.refreshComplete();
                }
            }, 500);
        }
    }

    /**
     * 更新标题
     *
     * @param state
     */
    private void updateTitleByState(Counter state) {
        // The title changes only while this tab is visible. For any connState value other than the
        // three handled, the current title is kept.
        if (getUserVisibleHint()) {
            if (titleBar != null) {
                if (AppController.connState.value == 3) {
                    // 正在建立连接
                    // 需区分网络状态
                    if (NetworkUtilC.isNetworkAvailable(getActivity())) {
                        titleBar.setTitle(getResources().getString(ResourceIds.string.title_conversation_connectting));
                    } else {
                        titleBar.setTitle(getResources().getString(ResourceIds.string.title_conversation_disconnect));
                    }
                } else if (AppController.connState.value == 5) {
                    // 连接成功获取数据
                    if (state != null && state.value == 6) {
                        titleBar.setTitle(getResources().getString(ResourceIds.string.title_conversation_getting));
                    } else {
                        titleBar.setTitle(getResources().getString(ResourceIds.string.settings_notify_message));
                    }
                } else if (AppController.connState.value == 4) {
                    // 建立连接失败
                    titleBar.setTitle(getResources().getString(ResourceIds.string.title_conversation_disconnect));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.id.include_search) {
            // 用户信息检索
            SearchForAllAct.startWithKey(getActivity(),
                    0, MessageListPresenter.FILTER_ALL, null);
        }
    }
}
