/*
 * Shows a group's notices in a list that pages in both directions through a swipe layout. Pages
 * load on worker threads that post back to the handler. Admins, known from the extra, the stored
 * role or a later GroupAdminsEvent, get a right button that opens CreateGroupNoticeAct. Tapping a
 * notice opens GroupNoticeDetailAct with the resolved admin flag. Results from those screens
 * reload, remove or update entries, and leaving through the back button returns the first notice's
 * title to the caller.
 */
package com.dalsalix.messenger.ui.group;

import android.content.Intent;
import unnamed.ClientSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.widget.refreshs.SwipyRefreshLayout;
import com.dalsalix.messenger.widget.refreshs.SwipyRefreshLayoutDirection;

import java.util.ArrayList;

import unnamed.AppComponents;
import unnamed.ChatDatabase;
import unnamed.GroupEvents;
import unnamed.ContactEntry;
import unnamed.GroupDatabaseHelper;
import unnamed.HistoryPageLoader;
import unnamed.Notice;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.Subscribe;

public class GroupNoticeListAct extends BaseAct implements SwipyRefreshLayout.OnRefreshListener {
	private TitleBarLayout titleBar;
	private SwipyRefreshLayout refreshLayout;
	private ListView listView;
	
	private GroupNoticeAdapter adapter;
	private TextView emptyView; //空列表的提示

	private String groupJid; // 群jid
	/**
	 * Request codes tell onActivityResult which screen answered.
	 */
	private final int requestCreate = 1; // 创建新公告请求标志
	private final int requestDetail = 2; // 查看公告详情请求标志
	private boolean isAdmin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.act_group_noticelist);

		titleBar = (TitleBarLayout) findViewById(IdRes.titlebar_layout);
		titleBar.hideRightText();
		titleBar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a non-empty list sends a title back; otherwise no result is set before
				// finishing.
				if (adapter != null && adapter.getCount() > 0) {
					Intent result = new Intent();
					result.putExtra("noticeTitle", adapter.getFirstNotice().title);
					setResult(RESULT_OK, result);
				}
				finish();
			}
		});
		
		titleBar.setOnRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupNoticeListAct.this, CreateGroupNoticeAct.class);
				intent.putExtra("groupJID", groupJid);
				startActivityForResult(intent, requestCreate);
			}
		});

		initViews();
	}

	private void initViews() {
		groupJid = getIntent().getStringExtra("groupJID");
		
		if (getIntent().hasExtra("isAdmin")) {
			isAdmin = getIntent().getBooleanExtra("isAdmin", false);
		} else {
			// Same rule as the detail screen: owner or admin role grants admin, and a user missing
			// from the member table triggers an admin-list load answered by isAdmin(event).
			if (!TextUtils.isEmpty(groupJid)) {
				String myJid = ClientSession.rootNode.currentUser.userBuilder.getJid();
				ContactEntry member = ChatDatabase.groupNoticeDao.getGroupMember(groupJid, myJid);
				if (member != null) {
					if (member.sortType == GroupDatabaseHelper.ROLE_OWNER || member.sortType == GroupDatabaseHelper.ROLE_ADMIN) {
						isAdmin = true;
					} else {
						isAdmin = false;
					}
				} else {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							ClientSession.rootNode.friendManager.loadAdminList(groupJid);
						}
					}).start();
				}
			}
		}
		
		if (isAdmin) {
			titleBar.showRightText();
		}
		
		listView = (ListView) findViewById(IdRes.listview_notice);
		emptyView = (TextView) findViewById(IdRes.tv_empty);
		refreshLayout = (SwipyRefreshLayout)findViewById(IdRes.SwipyRefreshLayout_refresh);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
		
		adapter = new GroupNoticeAdapter(getApplicationContext());
		listView.setAdapter(adapter);
		
		//获取公告列表
		loadNotices(SwipyRefreshLayoutDirection.TOP, true);
		
		// 点击公告列表项查看详情
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Notice note = (Notice) parent.getItemAtPosition(position);
				Intent intent = new Intent(GroupNoticeListAct.this, GroupNoticeDetailAct.class);
				intent.putExtra("notice", note);
				// The resolved flag is passed along, so the detail screen skips its own lookup.
				intent.putExtra("isAdmin", isAdmin);
				startActivityForResult(intent, requestDetail);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestCreate && resultCode == RESULT_OK) {
			// 重新拉取所有公告
			loadNotices(SwipyRefreshLayoutDirection.TOP, false);
		} else if (requestCode == requestDetail && resultCode == RESULT_OK && data != null) {
			Notice note = (Notice) data.getSerializableExtra("notice");
			if (note != null) {
				// Flags set by GroupNoticeDetailAct: delete removes the entry and edit replaces
				// it; delete is checked first.
				if (data.hasExtra("delete")) {
					adapter.removeNotice(note);
				} else if (data.hasExtra("edit")) {
					adapter.updateNotice(note);
				}
			}
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			// Code 5 pages are added at the top and code 1 pages at the bottom; both cancel the 30
			// s timeout and stop the spinner.
			case 1:
			case 5:
				handler.removeMessages(30000);
				refreshLayout.setRefreshing(false);
				ArrayList<Notice> notes = (ArrayList<Notice>) msg.obj;
				if (msg.what == 5) {
					adapter.addNotices(notes, SwipyRefreshLayoutDirection.TOP);
				} else {
					adapter.addNotices(notes, SwipyRefreshLayoutDirection.BOTTOM);
				}
				break;
			case 30000:
				refreshLayout.setRefreshing(false);
				break;
			default:
				break;
			}
			
			// Runs after every message, including the timeout, so the empty hint follows the
			// adapter's current count.
			emptyView.setVisibility(View.GONE);
			if (adapter.getCount() == 0) {
				emptyView.setText("暂无公告信息");
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private void loadNotices(SwipyRefreshLayoutDirection direction, boolean forceLoadFromServer) {
		// Each load first clears this group's notice flag in AccountPrefs, then shows the spinner
		// and arms a 30 s timeout that stops it.
		AccountPrefs.getInstance().setGroupNoticeFlag(false, groupJid);
		refreshLayout.setRefreshing(true);
		handler.sendEmptyMessageDelayed(30000, 30000L);
		// Top loads start at offset 0 with the first notice as anchor; bottom loads use the
		// current count and the last notice. E.g. with 20 notices shown, a bottom pull passes
		// offset 20 and the 20th notice.
		if (direction == SwipyRefreshLayoutDirection.TOP) {
			new Thread(new HistoryPageLoader(groupJid, forceLoadFromServer, 0, handler, adapter.getFirstNotice())).start();
		} else {
			new Thread(new HistoryPageLoader(groupJid, forceLoadFromServer, adapter.getCount(), handler, adapter.getLastNotice())).start();
		}
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// Only a pull from the top forces a server load; a bottom pull pages with
		// forceLoadFromServer false.
		loadNotices(direction, direction == SwipyRefreshLayoutDirection.TOP);
	}
	
	@Subscribe
	public void isAdmin(GroupEvents.GroupAdminsEvent event) {
		if (event != null && !TextUtils.isEmpty(event.groupJid) && event.groupJid.equals(groupJid)) {
			if (event.admins != null && event.admins.size() > 0) {
				try {
					// Reset first, so a user missing from a non-empty admin list loses the create
					// button; a null or empty list keeps the previous value.
					isAdmin = false;
					for (PIMEGroup.GroupUser user : event.admins) {
						if (user.getJid().equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
							isAdmin = true;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (isAdmin) {
				titleBar.showRightText();
			} else {
				titleBar.hideRightText();
			}
		}
	}
	
}
