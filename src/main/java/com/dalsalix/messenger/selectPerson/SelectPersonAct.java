/*
 * Lets the user pick a target for a share or forward from recent conversations, chooser screens or
 * search. The intent's shareMsgType selects the mode, and setupShareMode copies that mode's extras
 * into static fields read by PeerAdapter, ShareUrlDialog and onActivityResult. PeerAdapter handles
 * taps in the list; onActivityResult handles picks returned by other screens. The handler turns
 * share results and message 3323 into a delayed finish.
 */
package com.dalsalix.messenger.selectPerson;
import unnamed.AppState;
import unnamed.UserInfoCache;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.notify.MessageNotifyer;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.search.SearchForAllAct;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.utils.TransferMessageUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChatDatabase;
import unnamed.ChatMessageBatch;
import unnamed.ClientSession;
import unnamed.GroupInfo2;
import unnamed.GroupShareTask;
import unnamed.ResourceIds;

public class SelectPersonAct extends BaseAct implements View.OnClickListener {

	ListView listView;
	ArrayList<PersonItem> persons = new ArrayList<PersonItem>();
	PeerAdapter adapter;

	/**
	 * 显示分享链接
	 */
	public static String sendUrl, sendTitle;
	/**
	 * Static like sendUrl and sendTitle, so values stay set after the screen closes;
	 * setupShareMode replaces only those of the active mode.
	 */
	public static String shareGroupJid = "", shareGroupName = "", shareGroupImg = "";
	FinishCallback finishCallback;

	/**
	 * Set in mode 3 from the "transferdbId" extra, or -1 when that extra is missing.
	 */
	public static int transferDbId;

	public int shareMsgType = 0;// 0 正常 1 分享链接 2 分享到群 3 消息转发

	LinearLayout shareOrgLayout;

	/**
	 * Order matters: finishCallback must exist before setupShareMode hands it to the new adapter,
	 * the adapter must exist before setAdapter, and refreshRecentChats calls into that adapter.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.act_select_person);
		titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		shareMsgType = getIntent().getIntExtra("shareMsgType", 0);
		finishCallback = new FinishCallback() {
			@Override
			public void onFinish() {
				finish();
			}
		};
		findViewById(ResourceIds.IdRes.include_search).setOnClickListener(this);

		// 最近聊天列表
		listView = (ListView) findViewById(ResourceIds.IdRes.list_recent_chats);
		listView.setDividerHeight(0);
		shareOrgLayout = (LinearLayout)findViewById(ResourceIds.IdRes.shareOrgLinear);
		// When vCardDao is null the org entry keeps its layout visibility; otherwise it is hidden
		// when the query returns nothing or exactly one group named "8", and shown in all other
		// cases.
		if (ChatDatabase.vCardDao != null) {
			List<GroupInfo2> mGroupInfo2s = ChatDatabase.vCardDao.queryOrgMembers("-1");
			if (mGroupInfo2s != null && mGroupInfo2s.size() > 0) {
				if(mGroupInfo2s.size() == 1 && "8".equals(mGroupInfo2s.get(0).groupName)){
					shareOrgLayout.setVisibility(View.GONE);
				}else{
					shareOrgLayout.setVisibility(View.VISIBLE);
				}
			} else
				shareOrgLayout.setVisibility(View.GONE);
		}
		setupShareMode(shareMsgType);
		listView.setAdapter(adapter);

		refreshRecentChats();
	}

	@Override
	protected void onDestroy() {
		// The adapter registered itself on the session bus; it goes with the screen.
		AppState.getSessionHandle().unregister(adapter);
		super.onDestroy();
	}

	public TitleBarLayout titleBar;

	public void chosePersonClick(View v) {
		// onActivityResult does not check 2001, 2002 or 3004; it reacts to resultCode 2003 or 2223
		// from any screen that returns.
		startActivityForResult(new Intent(this, SelectChatAct.class).putExtra("selectType", 1).putExtra("shareMsgType", shareMsgType), 2001);
	}

	public void choseMucClick(View v) {
		startActivityForResult(new Intent(this, SelectChatAct.class).putExtra("selectType", 2)
				.putExtra("shareMsgType", shareMsgType), 2002);
	}

	public void choseGroupClick(View v) {
		startActivityForResult(new Intent(this, SelectChatAct.class).putExtra("selectType", 3).putExtra("shareMsgType", shareMsgType), 2002);
	}

	/**
	 * 选择公司
	 */
	public void choseOrgClick(View v) {
		startActivityForResult(new Intent(this, SelectOrgAct.class), 3004);
	}

	public void openSearch() {
		SearchForAllAct.startWithRequest(this, 2, 1000);
	}

	/**
	 * Rebuilds persons from the session's conversations in their existing order; with no sessions
	 * it returns early and leaves the list unchanged. It skips conversations with an empty other
	 * id, display 0, or one of the two fixed service jids.
	 */
	void refreshRecentChats() {

		if (ClientSession.rootNode.getSession().state.sessions == null || ClientSession.rootNode.getSession().state.sessions.size() == 0) {
			return;
		}

		persons.clear();

		for (ChatMessageBatch item : ClientSession.rootNode.getSession().state.sessions) {
			if (TextUtils.isEmpty(item.conversation.getOtherid()))
				continue;
			if (item.conversation.getDisplay() == 0)
				continue;

			if (item.conversation.getOtherid().equals("xm_file_assistant@chatapp.example"))
				continue;
			if (item.conversation.getOtherid().equals("system.group@chatapp.example"))
				continue;

			PersonItem p = new PersonItem();
			p.jid = item.conversation.getOtherid();
			p.name = item.isGroup();
			persons.add(p);
		}

		// notifyDataSetChanged is needed because setPersons only swaps the reference and does not
		// redraw.
		adapter.setPersons(persons);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode 2003 closes the screen whatever the request. 2223 shares the group to the
		// returned targetJid using the static share fields, then closes at once.
		if (resultCode == 2003) {
			finish();
		} else if (resultCode == 2223) {
			// 分享到群聊
			new Thread(new GroupShareTask(data.getStringExtra("targetJid"), shareGroupJid, shareGroupName, shareGroupImg, "text", handler)).start();
			finish();
		} else {
			if (requestCode == 1000) {// 搜索后跳转
				if (data != null && data.hasExtra("jid")) {
					String jid = data.getStringExtra("jid");
					switch (shareMsgType) {
					case 1:
						//分享链接
						new ShareUrlDialog(this, ResourceIds.StyleRes.loadingDialog, jid.endsWith("#muc@chatapp.example"), jid, "[链接]" + sendTitle, finishCallback).show();
						return;
					case 2:
						//分享给好友的分享消息
						new Thread(new GroupShareTask(jid, shareGroupJid, shareGroupName, shareGroupImg, "text", handler)).start();
						break;
					case 3:
						TransferMessageUtil.getInstance().trasnfer(jid, MessageNotifyer.appContext);
						break;
					default:
						break;
					}
					// Reached by mode 2, mode 3 and any other value; the work they start keeps
					// running on its own thread after the screen closes.
					finish();
				}
			}
		}
	}

	/**
	 * Created on the main thread with the activity, so messages run there. 2000 shows a success
	 * toast and schedules 1002 after 500 ms; 2001 shows a failure toast; 3323 schedules 1002
	 * without a toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2000:
				ToastAlone.showToast("已成功分享给好友");
				handler.sendEmptyMessageDelayed(1002, 500);
				break;
			case 2001:
				ToastAlone.showToast("分享失败");
				break;
			case 1002:
				// Skips finish when the screen is already closing, for example when two delayed
				// 1002 messages arrive.
				if (!SelectPersonAct.this.isFinishing())
					finish();
				break;
			case 3323:
				handler.sendEmptyMessageDelayed(1002, 500);
				break;
			}
		};
	};

	private void setupShareMode(int shareMsgMode) {
		adapter = new PeerAdapter(persons, this, finishCallback, shareMsgMode, handler);
		adapter.setMode(shareMsgMode);
		switch (shareMsgMode) {
		case 1:
			SelectPersonAct.sendUrl = getIntent().getStringExtra("sendUrl");
			SelectPersonAct.sendTitle = getIntent().getStringExtra("sendTitle");
			break;
		case 2:
			SelectPersonAct.shareGroupJid = getIntent().getStringExtra("shareGroupJid");
			SelectPersonAct.shareGroupName = getIntent().getStringExtra("shareGroupName");
			SelectPersonAct.shareGroupImg = getIntent().getStringExtra("shareGroupImg");
			break;
		case 3:
			SelectPersonAct.transferDbId = getIntent().getIntExtra("transferdbId", -1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceIds.IdRes.include_search) {
			openSearch();
		}
	}
}
