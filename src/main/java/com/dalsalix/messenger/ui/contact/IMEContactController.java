/*
 * Shows the contact screen: a list header with entry rows for invites, rosters, group lists, the
 * organisation list and an auth list, followed by contacts rendered by ContactAdapter from the
 * shared in-memory config list. The fragment registers itself for events in onCreate, and its
 * subscriber methods reload, clear or patch that list and then refresh the adapter. The adapter
 * holds the very same list object as the config, so clearing one clears the other. A Handler hides
 * the letter overlay on message 0x10, which is sent on scroll, header taps and row taps, and
 * showContactList posts through that handler so binding runs on the handler's thread.
 */
package com.dalsalix.messenger.ui.contact;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.foundation.notify.IMEKickoffNotifyService;
import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.ui.group.RoomListAct;
import com.dalsalix.messenger.ui.group.addmember.OrgActivity;
import com.dalsalix.messenger.ui.invites.InvitesAct;
import com.dalsalix.messenger.ui.search.SearchForAllAct;
import com.dalsalix.messenger.utils.PreferencesManager;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.views.DrawableCenterTextView;
import com.dalsalix.messenger.widget.SideBar;

import java.util.List;

import unnamed.AppState;
import unnamed.ClientSession;
import unnamed.ChatDatabase;
import unnamed.ContactComparator;
import unnamed.ContactEvents;
import unnamed.Logger2;
import unnamed.DialogHelper;
import unnamed.GroupInfo2;
import unnamed.Subscribe;
import unnamed.LoadingStateEvent;
import unnamed.LogoutEvent;
import unnamed.KeyHolder;
import unnamed.MessageListPresenter;
import unnamed.ResourceIds;
import unnamed.ResultCode;
import unnamed.SyncManager;
import unnamed.TextPair;
import unnamed.TextParcels;
import unnamed.UserInfo2;
import unnamed.UserSession2;
import unnamed.VCardEvents;

public class IMEContactController extends BaseFrag {

    private ListView contactList;

    /**
     * Inflated in onCreateView and kept, so that onViewCreated can add it to the list and
     * fetchOrgList can look up the org row later.
     */
    View headerView;

    private RelativeLayout addRequestView;
    private RelativeLayout rosterView;
    private RelativeLayout groupListView;
    private RelativeLayout groupClassListView;
    private RelativeLayout authListView;

    private TextView authMsgView;

    private SideBar sideBar;
    private TextView dialogAlphabet;

    private DrawableCenterTextView fakeSearchText;
    private ContactAdapter adapter;
    /**
     * Holds the more-actions dialog, which is built on the first right-button tap and reused
     * afterwards.
     */
    private Dialog loadingDialog = null;
    private ContactComparator helper;

    private TitleBarLayout titleBar;

    /**
     * Bound to the looper of the thread that constructs the fragment. Only what 0x10 is handled,
     * which hides the floating letter view; any other code is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x10:
                    dialogAlphabet.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment so that the @Subscribe methods below receive events.
        AppState.getSessionHandle().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent because it becomes a ListView header rather than part of the
        // returned layout.
        headerView = inflater.inflate(ResourceIds.LayoutRes.header_contact, null);
        return View.inflate(getActivity(), ResourceIds.LayoutRes.frag_contact_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = view.findViewById(ResourceIds.IdRes.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created lazily on the first tap and reused, so repeated taps show
                // the same dialog.
                if (loadingDialog == null) {

                    loadingDialog = DialogHelper.createMoreActionDialog(getActivity());
                }
                loadingDialog.show();
            }
        });
        contactList = view.findViewById(ResourceIds.IdRes.contact_list_v);
        // The header is added here, before showContactList sets the adapter. On older Android
        // versions, adding a header after setAdapter throws.
        contactList.addHeaderView(headerView);
        sideBar = view.findViewById(ResourceIds.IdRes.sidrbar);

        addRequestView = headerView.findViewById(ResourceIds.IdRes.to_deal_add_request);
        rosterView = headerView.findViewById(ResourceIds.IdRes.class_rosterlist);
        groupListView = headerView.findViewById(ResourceIds.IdRes.goup_list);
        groupClassListView = headerView.findViewById(ResourceIds.IdRes.goup_class_list);
        authListView = headerView.findViewById(ResourceIds.IdRes.linear_auth_list);
        dialogAlphabet = view.findViewById(ResourceIds.IdRes.dialog_alphabet);
        fakeSearchText = headerView.findViewById(ResourceIds.IdRes.fake_search_text2);
        authMsgView = headerView.findViewById(ResourceIds.IdRes.mark4AuthMsg);

        addRequestView.setOnClickListener(clickListener);
        rosterView.setOnClickListener(clickListener);
        groupListView.setOnClickListener(clickListener);
        groupClassListView.setOnClickListener(clickListener);
        authListView.setOnClickListener(clickListener);
        headerView.findViewById(ResourceIds.IdRes.tv_orglist).setOnClickListener(clickListener);
        // The org row is hidden when the query for parent "-1" returns nothing, or when it returns
        // exactly one group whose groupName is "8". Any other result shows the row, and
        // fetchOrgList applies the same rule later.
        List<GroupInfo2> groupInfo2s = ChatDatabase.vCardDao.queryOrgMembers("-1");
        if(groupInfo2s!=null&&groupInfo2s.size()>0){
            if (groupInfo2s.size()==1&&"8".equals(groupInfo2s.get(0).groupName)) {
                headerView.findViewById(ResourceIds.IdRes.tv_orglist).setVisibility(View.GONE);
            }else{
                headerView.findViewById(ResourceIds.IdRes.tv_orglist).setVisibility(View.VISIBLE);

            }
        }else{
            headerView.findViewById(ResourceIds.IdRes.tv_orglist).setVisibility(View.GONE);

        }

        fakeSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchForAllAct.startWithKey(getActivity(), 0, MessageListPresenter.FILTER_ALL,
                        null);
            }
        });

        helper = new ContactComparator();

        // Any change of scroll state hides the letter overlay through the handler.
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                handler.obtainMessage(0x10).sendToTarget();
            }

            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount,
                    int arg3) {

            }
        });

        // Hands the overlay text view to the side bar; the handler hides that same view on message
        // 0x10.
        sideBar.setTextView(dialogAlphabet);
        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // The touched letter's first character is passed as its char code, for example "B"
                // as 66. A result of -1 means no contact key starts with it, so the list stays
                // where it is.
                if (position != -1) {
                    contactList.setSelection(position);
                }
            }
        });

        // The contacts are loaded from the database only when the in-memory list is empty.
        if (ClientSession.rootNode.getConfig().contacts.size() <= 0) {
            ClientSession.rootNode.getConfig().contacts = ChatDatabase.groupDao.queryAllUsers();
        }

        // Builds or refreshes the adapter straight away with the current list, using the same path
        // as the ShowContacts event.
        showContactList(new TextParcels.ShowContacts());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is stored per user under the JID followed by hasNewAuthMsg and is written by
        // updateAuthMsg. It decides on each resume whether the auth mark shows.
        boolean hasNewMsg = PreferencesManager.getInstance()
                .getBoolean(ClientSession.rootNode.currentUser.userBuilder.getJid() + "hasNewAuthMsg",
                        false);
        if (hasNewMsg) {
            if (authMsgView != null) {
                authMsgView.setVisibility(View.VISIBLE);
            }
        } else {
            authMsgView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(AppGlobals.channel)) {
            // The roster row shows only for the channels common_teacher, parent and teacher; an
            // empty or other channel hides it.
            if (AppGlobals.channel.equals("common_teacher")||AppGlobals.channel.equals("parent")||AppGlobals.channel.equals("teacher")) {
                rosterView.setVisibility(View.VISIBLE);
            } else {
                rosterView.setVisibility(View.GONE);
            }
        } else {
            rosterView.setVisibility(View.GONE);
        }

        // Rebinds the visible rows on return to the screen. The adapter stays null until
        // showContactList has run with a non-null list while attached.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Subscribe
    public void fetchOrgList(ContactEvents.OrgResultEvent event) {
        // Acts only on a successful result and only once the header exists. It then re-queries the
        // org groups and applies the same visibility rule as onViewCreated.
        if (event != null && event.status == ResultCode.SUCCESS) {
            if (headerView != null) {
                if ((RelativeLayout)headerView.findViewById(
                        ResourceIds.IdRes.tv_orglist) != null) {
                    List<GroupInfo2> groupInfo2s = ChatDatabase.vCardDao.queryOrgMembers("-1");
                    if(groupInfo2s!=null&&groupInfo2s.size()>0){
                        if (groupInfo2s.size()==1&&"8".equals(groupInfo2s.get(0).groupName)) {
                            ((RelativeLayout)headerView.findViewById(
                                    ResourceIds.IdRes.tv_orglist)).setVisibility(View.GONE);
                        }else{
                            ((RelativeLayout)headerView.findViewById(
                                    ResourceIds.IdRes.tv_orglist)).setVisibility(View.VISIBLE);

                        }
                    }else{
                        ((RelativeLayout)headerView.findViewById(
                                ResourceIds.IdRes.tv_orglist)).setVisibility(View.GONE);

                    }
                }
            }
        }
    }


    /**
     * 删除好友推送
     *
     * @param event
     */
    @Subscribe
    public void DeleteFriendSuccess(final KeyHolder event) {
        // Clearing first also empties the adapter's list, since it is the same object. The deleted
        // user is then removed from the database, and the whole list is reloaded and handed back
        // to the adapter.
        ClientSession.rootNode.getConfig().contacts.clear();
        ChatDatabase.groupDao.deleteUser(event.value);
        ClientSession.rootNode.getConfig().contacts = ChatDatabase.groupDao.queryAllUsers();
        if (adapter != null) {
            adapter.contacts = ClientSession.rootNode.getConfig().contacts;
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void setRemarkSuccess(TextPair event) {

        // The event's contents are not read; any remark change reloads the whole list from the
        // database.
        ClientSession.rootNode.getConfig().contacts.clear();
        ClientSession.rootNode.getConfig().contacts = ChatDatabase.groupDao.queryAllUsers();
        if (adapter != null) {
            adapter.contacts = ClientSession.rootNode.getConfig().contacts;
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void syncContactWithServer(TextParcels.SyncContacts event) {

        // fetchUserInfo runs on a new thread so that the delivering thread is not held up. This
        // method does not refresh the list itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncManager syncManager = new SyncManager();
                syncManager.fetchUserInfo();
            }
        }).start();
    }

    @Subscribe
    public void showContactList(TextParcels.ShowContacts event) {
        // Posted through the handler so that events delivered on other threads touch the list and
        // adapter on the handler's thread. A null config list leaves the screen unchanged, and
        // nothing happens once the fragment has no activity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<UserSession2> contacts = ClientSession.rootNode.getConfig().contacts;
                if (contacts == null) {
                    return;
                }

                if (getActivity() != null) {
                    if (IMEContactController.this.adapter == null) {
                        IMEContactController.this.adapter = new ContactAdapter(
                                IMEContactController.this.getActivity(), handler);
                    }

                    // The adapter shares the config list object rather than a copy, so later edits
                    // through either reference show up in both.
                    IMEContactController.this.adapter.contacts = contacts;
                    IMEContactController.this.contactList.setAdapter(IMEContactController.this.adapter);
                    IMEContactController.this.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Every header tap first hides the letter overlay and then opens the screen for the tapped
     * row.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            handler.obtainMessage(0x10).sendToTarget();
            int id = view.getId();
            if (id == ResourceIds.IdRes.to_deal_add_request) {
                // 我的新的朋友
                startActivity(new Intent(getActivity(), InvitesAct.class));
            } else if (id == ResourceIds.IdRes.class_rosterlist) {
                // 班级花名册
                openGroupList(11);
            } else if (id == ResourceIds.IdRes.goup_list) {
                // 群聊
                openGroupList(12);
            } else if (id == ResourceIds.IdRes.goup_class_list) {
                // 讨论组
                openGroupList(13);
            } else if (id == ResourceIds.IdRes.tv_orglist) {
                // 通讯录
                openOrgList();
            } else if (id == ResourceIds.IdRes.linear_auth_list) {
                openAuthList();

            }
        }
    };

    /**
     * Passes the row's type, which is 11, 12 or 13 from the click listener, to RoomListAct as the
     * group_type extra.
     */
    private void openGroupList(int type) {
        Intent intent = new Intent(getActivity(), RoomListAct.class)
                .putExtra("group_type", type);
        getActivity().startActivity(intent);
    }

    /**
     * 打开通讯录
     */
    private void openOrgList() {
        Intent intent = new Intent(getActivity(), OrgActivity.class);
        intent.putExtra("is_show_bread_crumb",true);
        getActivity().startActivity(intent);
    }

    /**
     * Opens the same org screen as openOrgList but without the breadcrumb extra, and also shows a
     * placeholder toast.
     */
    private void openAuthList() {
        Intent intent = new Intent(getActivity(), OrgActivity.class);
        getActivity().startActivity(intent);
        ToastAlone.showToast("to be continued");
    }

    @Subscribe
    public void updateAuthMsg(LoadingStateEvent loadingStateEvent) {
        // Only a true value is saved. A false event hides the mark now but leaves the stored flag
        // as it was, so the next onResume can show the mark again.
        if (loadingStateEvent.enabled) {
            PreferencesManager.getInstance()
                    .putBoolean(ClientSession.rootNode.currentUser.userBuilder.getJid() + "hasNewAuthMsg",
                            true);
        }
        if (authMsgView != null) {
            authMsgView.setVisibility(loadingStateEvent.enabled ? View.VISIBLE : View.GONE);
        }
    }

    /*
     * 被踢下线
     * */
    @Subscribe
    public void dealKickoffEvent(IMEKickoffNotifyService.KickoffEvent kickoffEvent) {
        // Clearing the adapter's list also clears the shared config list, so a later ShowContacts
        // event finds it empty and shows no rows until it is refilled.
        if (adapter != null && adapter.contacts != null) {
            Logger2.logError("dealKickoffEvent");
            adapter.contacts.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void loginOutEvent(LogoutEvent loginEvent) {
        // Empties the shared contact list and redraws, leaving no contact rows after logout.
        adapter.contacts.clear();
        adapter.notifyDataSetChanged();
    }

    /*
     * 更新用户名称
     * */
    @Subscribe
    public void updateUserName(VCardEvents.UserEvent userEvent) {

        // Updates every contact whose JID matches the event's user. When either name differs, the
        // username is always replaced and the nickname only when the new one is non-empty, and the
        // adapter is notified for each changed match.
        if (adapter != null && adapter.contacts != null && userEvent.user != null) {
            UserInfo2 userInfo = userEvent.user;
            for (int x = 0; x < adapter.contacts.size(); x++) {
                if (adapter.contacts.get(x).userBuilder.getJid().equals(userInfo.jid)) {
                    if (!adapter.contacts.get(x).userBuilder.getUsername().equals(
                            userInfo.username) || !adapter.contacts.get(x).userBuilder.getNickname()
                            .equals(userInfo.nickname)) {
                        adapter.contacts.get(x).userBuilder.setUsername(userInfo.username);
                        if (!TextUtils.isEmpty(userInfo.nickname)) {
                            adapter.contacts.get(x).userBuilder.setNickname(userInfo.nickname);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
