/*
 * Share-target picker that lists contacts or groups and finishes with result 2003 once a share
 * completes. The intent extra selectType picks the rows: 1 lists the config's contacts, 2 lists
 * groups outside category 2, and 3 lists only category 2. items is the same list the adapter
 * shows, so rows appended here appear after notifyDataSetChanged. The adapter also gets
 * messageHandler and finishCallback, which report a share outcome back to the screen.
 */
package com.dalsalix.messenger.selectPerson;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.AppContextHolder;
import unnamed.AppState;
import unnamed.ClientSession;
import unnamed.GroupEvents;
import unnamed.GroupInfo;
import unnamed.LetterIndexUtils;
import unnamed.ResourceIds;
import unnamed.Subscribe;
import unnamed.UserSession2;

public class SelectChatAct extends BaseAct {
	public int selectType=0;

	public int shareMsgType = 0;

    ListView listView;

	public TitleBarLayout titleBar;

	PeerAdapter adapter;

	FinishCallback finishCallback;

	ArrayList<PersonItem> items = new ArrayList<>();


	/**
	 * Codes 3323 and 2000 both end the screen with result 2003, and 2000 also shows a success
	 * toast. Code 2001 shows a failure toast and leaves the screen open so another target can be
	 * chosen.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 3323:
					setResult(2003);
					finish();
					break;
				case 2000:
					ToastAlone.showToast("已成功分享给好友");
					setResult(2003);
					finish();
					break;
				case 2001:
					ToastAlone.showToast("分享失败");
					break;
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.act_simple_list);

		titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Passed to the adapter unchanged, and 0 when the extra is absent.
		shareMsgType = getIntent().getIntExtra("shareMsgType", 0);
		selectType = getIntent().getIntExtra("selectType", 0);

		finishCallback = new FinishCallback() {
			@Override
			public void onFinish() {
				setResult(2003);
				finish();
			}
		};

		// The adapter is built before the switch fills items. Contact rows added in case 1 appear
		// because the adapter holds this list.
		adapter = new PeerAdapter(items, this, finishCallback,shareMsgType,messageHandler);

		switch (selectType){
			case 1:
				titleBar.setTitle("选择联系人");
				if (ClientSession.rootNode.getConfig().contacts != null && ClientSession.rootNode.getConfig().contacts.size() != 0) {
					for(UserSession2 userSession : ClientSession.rootNode.getConfig().contacts) {
						PersonItem item = new PersonItem();
						// name is false for contact rows and true for group rows, which sets the
						// two row kinds apart.
						item.name = false;
						item.jid = userSession.userBuilder.getJid();
						items.add(item);
					}
				}
				break;
			case 2:
				titleBar.setTitle("选择群组");
				// Called directly instead of waiting for a bus event, so the first group list
				// loads during onCreate.
				ShowGroupListEvent(new GroupEvents.RefreshEvent());
				break;
			case 3:
				titleBar.setTitle("选择班级群");
				ShowGroupListEvent(new GroupEvents.RefreshEvent());
				break;
		}
		listView = (ListView) findViewById(ResourceIds.IdRes.listView);
		listView.setAdapter(adapter);
    }

	@Override
	protected void onDestroy() {
		// The adapter registered itself on the session bus; it goes with the screen.
		AppState.getSessionHandle().unregister(adapter);
		super.onDestroy();
	}

	@Subscribe
	public void ShowGroupListEvent(GroupEvents.RefreshEvent event) {
		// With no group cache, nothing is added and the list stays as it was.
		if (ClientSession.rootNode.getNetwork().cache == null) {
			return;
		}

		final ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
		for(String jid : ClientSession.rootNode.getNetwork().cache.keySet()) {
			GroupInfo info = ClientSession.rootNode.getNetwork().cache.get(jid);
			if (!TextUtils.isEmpty(info.firstLetter)) {
				info.firstLetter = (String) LetterIndexUtils.buildLetterIndex(AppContextHolder.getInstance(), info.name, null,
						null).get(LetterIndexUtils.firstLetterKey);
			}

			PIMEGroup.Group group = info.detail.getGroup();
			// Groups flagged deleted with value 1 are skipped in both group modes.
			if(group.hasIsDeleted() && group.getIsDeleted() == 1) {
				continue;
			}
			//分类等于2的是班级群
			switch (selectType)
			{
				// Example: a category-2 group is skipped in mode 2 and added in mode 3. In mode 1
				// no group is added at all.
				case 2:
					if(group.getCategory()==2){
						continue;
					}
					groups.add(info);
					break;
				case 3:
					if(group.getCategory()!=2){
						continue;
					}
					groups.add(info);
					break;
			}
		}

		// The order comes from GroupInfo's own comparison.
		Collections.sort(groups);
		for (GroupInfo group : groups) {
			PersonItem item = new PersonItem();
			item.name = true;
			item.jid = group.groupJid;
			items.add(item);
		}

		// An empty result returns before touching the adapter, so the adapter keeps its current
		// rows.
		if (items == null || items.size() == 0) {
			return;
		}

		adapter.setPersons(items);
		adapter.notifyDataSetChanged();
	}
}
