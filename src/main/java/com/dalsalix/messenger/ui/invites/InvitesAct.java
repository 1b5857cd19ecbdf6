package com.dalsalix.messenger.ui.invites;

import android.content.DialogInterface;
import unnamed.ClientSession;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsFacade;
import unnamed.AppComponents;
import unnamed.ClearAuthMsgDialog;
import unnamed.ClearAuthMsgEvent;
import unnamed.UserInfo2;
import unnamed.ContactListPresenter;
import unnamed.DelAuthMsgEvent;
import unnamed.EventBus;
import unnamed.Subscribe;
import unnamed.GroupEvents;
import unnamed.GroupItem;
import unnamed.GroupMemberLoader;
import unnamed.ListCallbacks;
import unnamed.MessageOperationDialog;
import unnamed.ResourceIds;
import unnamed.SyncManager;
import unnamed.TextHolder;
import unnamed.UrlHolder;
import unnamed.UserInfoCache;
import unnamed.UserSyncService;

public class InvitesAct extends BaseAct implements ListCallbacks.ListListener {

    private ArrayList<GroupItem> displayInvites = new ArrayList<GroupItem>();
    private ArrayList<GroupItem> allInvites = new ArrayList<GroupItem>();
    InvitesAdapter adapter;
    private ListView listView;

    private ContactListPresenter presenter;
    private TitleBarLayout titleBar;
    private int moreInvitesMode = ContactListPresenter.TYPE_ALL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.act_invites);
        titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPage();
            }
        });
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearAuthMsgDialog clearAuthMsgDialog = new ClearAuthMsgDialog(InvitesAct.this, ResourceIds.StyleRes.DownToUpSlideDialog);
                clearAuthMsgDialog.setListener(new ClearAuthMsgDialog.ClearMsgListener() {
                    @Override
                    public void onClearMessage() {// 清空验证消息
                        if (presenter != null)
                            presenter.syncInBackground();
                    }
                });
                clearAuthMsgDialog.show();
            }
        });
        moreInvitesMode = getIntent().getIntExtra("more_invites", 0);
        if (moreInvitesMode != ContactListPresenter.TYPE_ALL) {
            titleBar.hideRightText();
        }
        setupListView();
        presenter = new ContactListPresenter(this);
        EventBus.getSessionHandle().register(this);
        presenter.loadRecent(moreInvitesMode);
    }

    private void setupListView() {
        listView = (ListView) findViewById(ResourceIds.IdRes.listview_invites);
        adapter = new InvitesAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final GroupItem item = (GroupItem) parent.getItemAtPosition(position);
                if (item.unreadCount == 1) {
                    //判断条目的item是否是"更多邀请"
                    if (!TextUtils.isEmpty(item.jid) && item.jid.equals("more_user")) {
                        Intent intent = new Intent(InvitesAct.this, InvitesAct.class);
                        intent.putExtra("more_invites", ContactListPresenter.TYPE_USER);
                        startActivityForResult(intent, 2009);
                    } else {
                        //好友申请列表跳转信息
                        ArrayList<GroupItem> msgData = new ArrayList<>();
                        Intent intent = new Intent(InvitesAct.this, InviterPersonInfoAct.class);
                        intent.putExtra("operateStatus", item.sortFlag);
                        intent.putExtra("id", item.thumbUrl);
                        UserInfo2 contact;
                        if (ClientSession.rootNode.currentUser.userBuilder.getJid().equals(item.jid)) {
                            contact = UserInfoCache.getInstance().getUserInfo(item.photoUrl);
                            intent.putExtra("name", item.name)
                                    .putExtra("sender_msg", item.summary)
                                    .putExtra("jid", item.photoUrl)
                                    .putExtra("isSenderMyself", true);
                        } else {
                            contact = UserInfoCache.getInstance().getUserInfo(item.jid);
                            intent.putExtra("name", item.id)
                                    .putExtra("sender_msg", item.unreadFlag)
                                    .putExtra("jid", item.jid)
                                    .putExtra("isSenderMyself", false);
                        }

                        if (item.sortFlag.equals("0")) {
                            //找出allInvites中所有相同jid，photo且sortFlag为0的数据
                            for (GroupItem group : allInvites) {
                                if (group.jid.equals(item.jid) && group.photoUrl.equals(item.photoUrl) && item.sortFlag.equals("0")) {
                                    msgData.add(group);
                                }

                            }
                        } else {
                            msgData.add(item);
                        }
                        intent.putExtra("msgData", msgData);
                        intent.putExtra("thumbUrl", TextUtils.isEmpty(contact.thumbUrl) ? "noImg" : contact.thumbUrl);
                        intent.putExtra("photoUrl", TextUtils.isEmpty(contact.photoUrl) ? "noImg" : contact.photoUrl);
                        InvitesAct.this.startActivity(intent);
                    }
                } else {
                    if (!TextUtils.isEmpty(item.jid) && item.jid.equals("more_group")) {
                        Intent intent = new Intent(InvitesAct.this, InvitesAct.class);
                        intent.putExtra("more_invites", ContactListPresenter.TYPE_GROUP);
                        startActivityForResult(intent, 2009);
                    } else {
                        int type = item.type;
                        if (type == 406 || type == 400) {
                            // 不弹窗, 跳转到邀请详情界面
                            final PIMEMessage.BodyGROUPAction action = item.action;
                            Intent intent = new Intent(InvitesAct.this, InviterInfoAct.class);
                            intent.putExtra("jid", action.getJid());
                            intent.putExtra("bodytype", type);
                            intent.putExtra("requestid", action.getRequestId());
                            intent.putExtra("groupJID", action.getGroup().getGroupJid());
                            intent.putExtra("message", action.getApplyTxt());
                            intent.putExtra("time", item.pinyin);
                            intent.putExtra("operateStatus", item.sortFlag);//0未处理， 1已同意 ,2已拒绝
                            InvitesAct.this.startActivity(intent);
                        }
                    }

                }
            }
        });
        //长按删除验证消息
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final GroupItem item = (GroupItem) parent.getItemAtPosition(position);
                String[] items = new String[]{"删除验证消息"};
                MessageOperationDialog dialog = new MessageOperationDialog(InvitesAct.this, ResourceIds.StyleRes.msgDialog);
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UserSyncService userSyncService = new UserSyncService();
                                        StringBuffer stringBuffer = new StringBuffer();
                                        for (GroupItem groupItem : allInvites) {
                                            if (groupItem.jid.equals(item.jid) && groupItem.photoUrl.equals(item.photoUrl) && groupItem.sortFlag.equals(item.sortFlag)) {
                                                stringBuffer.append(groupItem.thumbUrl + ",");
                                            }
                                        }
                                        if (stringBuffer.toString().endsWith(",")) {
                                            userSyncService.agreeFriendRequest(item.jid,
                                                    item.photoUrl, item.sortFlag,
                                                    stringBuffer.toString().substring(0, stringBuffer.toString().length() - 1));
                                        }
                                    }
                                }).start();
                                break;
                        }
                    }
                });
                //如果是用户的邀请，则选择弹出删除对话框
                if (displayInvites.get(position).unreadCount == 1 && !TextUtils.isEmpty(displayInvites.get(position).jid) && !displayInvites.get(position).jid.equals("more_user") && !displayInvites.get(position).jid.equals("more_group")) {
                    dialog.show();
                }
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2009) {
            if (presenter != null) {
                presenter.loadRecent(moreInvitesMode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishPage();
    }

    @Subscribe
    public void showInvitesList(GroupEvents.PacketListEvent event) {
        if (presenter != null) {
            presenter.loadRecent(moreInvitesMode);
        }
    }

    @Subscribe
    public void delInvite(GroupEvents.JidEvent event) {
        if (event.jid != null) {
            //将displayInvites中type为2、group不为空且requestId匹配的条目更新状态
            for (int i = 0; i < displayInvites.size(); i++) {
                if (displayInvites.get(i).unreadCount == 2 && displayInvites.get(i).group != null && displayInvites.get(i).group.getGroupJid() != null && displayInvites.get(i).action.getRequestId().contains(event.jid)) {
                    displayInvites.get(i).sortFlag = "1";
                }
            }
            onListLoaded(displayInvites);
            new Thread(new GroupMemberLoader(event.jid)).start();
        }
    }

    @Subscribe
    public void agreeAddFriendSuccess(UrlHolder holder) {
        ToastAlone.showToast(this, "已成功同意添加好友的请求");
        for (int i = 0; i < displayInvites.size(); i++) {
            if (displayInvites.get(i).thumbUrl != null && displayInvites.get(i).thumbUrl.equals(holder.value)) {
                displayInvites.get(i).sortFlag = "1";
                break;
            }
        }
        onListLoaded(displayInvites);
        new Thread(new Runnable() {
            @Override
            public void run() {
                new SyncManager().fetchUserInfo();
            }
        }).start();
    }

    @Subscribe
    public void refuseAddFriendSuccess(TextHolder holder) {
        if (displayInvites != null) {
            for (int i = 0; i < displayInvites.size(); i++) {
                if (displayInvites.get(i).unreadCount == 1 && !TextUtils.isEmpty(displayInvites.get(i).thumbUrl) && displayInvites.get(i).thumbUrl.equals(holder.value)) {
                    displayInvites.get(i).sortFlag = "2";
                }
            }
            onListLoaded(displayInvites);
        }
    }

    @Subscribe
    public void clearAuthMsgSuccessEvent(ClearAuthMsgEvent event) {
        ToastAlone.showToast(this, "验证消息已清除!");
        displayInvites.clear();
        onListLoaded(displayInvites);
    }

    @Subscribe
    public void delAuthMsgSuccessEvent(DelAuthMsgEvent event) {
        ToastAlone.showToast(this, "已删除!");
        for (int i = 0; i < displayInvites.size(); i++) {
            if (!TextUtils.isEmpty(displayInvites.get(i).jid) && !TextUtils.isEmpty(displayInvites.get(i).photoUrl) && !TextUtils.isEmpty(displayInvites.get(i).sortFlag) && displayInvites.get(i).jid.equals(event.jid) && displayInvites.get(i).photoUrl.equals(event.photoUrl) && displayInvites.get(i).sortFlag.equals(event.sortFlag)) {
                displayInvites.remove(i);
            }
        }
        onListLoaded(displayInvites);
    }

    private void finishPage() {
        if (getIntent().getBooleanExtra("fromNotify", false)) {
            AnalyticsFacade.getInstance().init(this);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroy();
    }

    @Override
    public void onListLoaded(List<GroupItem> invites) {
        if (adapter != null) {
            adapter.setInvites(invites);
            adapter.notifyDataSetChanged();
            displayInvites.clear();
            displayInvites.addAll(adapter.getInvites());
        }
    }

    @Override
    public void onListUpdated(List<GroupItem> invites) {
        allInvites.clear();
        if (invites != null) {
            allInvites.addAll(invites);
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    ToastAlone.showToast(InvitesAct.this.getApplicationContext(),
                            "发送成功");
                    break;
                case 1:
                    ToastAlone.showToast(InvitesAct.this.getApplicationContext(),
                            "发送失败");
                    break;

                default:
                    break;
            }
        }
    };
}
