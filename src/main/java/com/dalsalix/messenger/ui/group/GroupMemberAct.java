/*
 * Lists a group's members and, depending on the launch extras, lets the user delete several
 * members, pick a new owner, pick a member to make admin, or open a member's profile. Loading,
 * deleting, granting admin and rebuilding the avatar each run on a worker thread, and their
 * replies go to the shared handler, which updates the adapter and the loading dialog on the main
 * thread. The member list arrives through the GroupMembersEvent subscriber, which in delete or
 * transfer mode drops the current user before posting the list to the handler. showLoading arms a
 * 30 s timeout message that dismissLoading cancels, so the two must stay paired.
 */
package com.dalsalix.messenger.ui.group;

import android.app.Dialog;
import unnamed.ClientSession;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppComponents;
import unnamed.ChatDatabase;
import unnamed.ChatMessage;
import unnamed.UserInfo2;
import unnamed.DialogHelper;
import unnamed.GroupAvatarTask;
import unnamed.GroupInfo;
import unnamed.GroupEvents;
import unnamed.ContactEntry;
import unnamed.GroupMemberLoader;
import unnamed.GroupDatabaseHelper;
import unnamed.GroupOperationTask;
import unnamed.MemberInviteTask;
import unnamed.MessageSender;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.ResourceIds.StringRes;
import unnamed.Subscribe;
import unnamed.UserInfoCache;

public class GroupMemberAct extends BaseAct {

	private ListView listView;
	private GroupMemberSelectAdapter adapter;
	private String groupJid;
	/**
	 * Message code for a loaded member list, posted by showGroupMembers and read in the handler's
	 * switch; it must not clash with 0, 1, 414 or 30000.
	 */
	private final int membersLoadedWhat = 1000;
	private Dialog loadingDialog;
	private TitleBarLayout titleBar;

	private boolean admin = false;
	private boolean owner = false;
	/**
	 * Launch mode from the intent: 101 means owner transfer (acted on only when owner is true),
	 * GroupAdminsManageAct.addAdminsFlag means add-admin, and any other value opens the tapped
	 * member's profile.
	 */
	private int from = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.act_groupmember);

		titleBar = (TitleBarLayout) findViewById(IdRes.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleBar.setOnRightTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRightTextClick();
			}
		});

		initView();
	}

	private void onRightTextClick() {
		// Two-step button: the first tap only turns on selection mode and relabels the button;
		// later taps check the selection and ask for confirmation before deleting.
		if (adapter.isSelectable()) {
			if (adapter.getSelectedMembers().size() == 0) {
				ToastAlone.showToast(getApplicationContext(), "请选择群成员");
			} else {
				Dialog show = DialogHelper.showSimpleDialog(this, "是否删除群成员?", "",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deleteSelectedMembers();

							}
						});
				show.show();
			}
		} else {
			titleBar.setRightText(getString(StringRes.righttext_del));
			adapter.setSelectable(true);
		}
	}

	private void deleteSelectedMembers() {
		showLoading();
		// The selection is copied because the handler clears the adapter's selection after a
		// successful delete. The handler treats reply code 0 as success and 1 as failure.
		new Thread(new MemberInviteTask(groupJid, new ArrayList<>(adapter.getSelectedMembers()), handler)).start();

	}

	private void initView() {

		groupJid = getIntent().getStringExtra("groupJID");

		admin = getIntent().getBooleanExtra("isAdmin", false);
		owner = getIntent().getBooleanExtra("isOwner", false);
		from = getIntent().getIntExtra("from", 0);

		boolean isMultiChoiceMode = getIntent().getBooleanExtra("isMultiChoiceMode", false);
		if (isMultiChoiceMode) {
			titleBar.setRightText(getString(StringRes.righttext_del));
		} else {
			titleBar.hideRightTextButton();
		}

		// Only owner-transfer and add-admin modes change the title; other modes keep the layout's
		// default title.
		if (from == 101) {
			titleBar.setTitle(getString(StringRes.title_groupOwnerTransfer));
		} else if (from == GroupAdminsManageAct.addAdminsFlag) {
			titleBar.setTitle(getString(StringRes.title_groupAddAdmins));
		}

		adapter = new GroupMemberSelectAdapter(getApplicationContext(), isMultiChoiceMode);
		listView = (ListView) findViewById(IdRes.listview_members);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactEntry member = (ContactEntry) parent.getItemAtPosition(position);
				// In selection mode a tap toggles the member by its name, the same value later
				// compared with the user's JID; otherwise the launch mode decides the action.
				if (adapter.isSelectable()) {
					adapter.toggleSelection(member.name);
				} else {
					if (owner && from == 101) {
						transferOwner(member);
					} else if (from == GroupAdminsManageAct.addAdminsFlag) {
						addAdmin(member);
					} else {
						Intent intent = new Intent(GroupMemberAct.this, ProfileAct.class);
						intent.putExtra("self_jid", member.name);
						startActivity(intent);
					}
				}
			}
		});

		showLoading();
		GroupMemberLoader loader;
		// In add-admin mode the loader gets null and GroupDatabaseHelper.ROLE_MEMBER as extra
		// arguments; every other mode uses the one-argument constructor.
		if (from == GroupAdminsManageAct.addAdminsFlag) {
			loader = new GroupMemberLoader(groupJid, null, GroupDatabaseHelper.ROLE_MEMBER);
		} else {
			loader = new GroupMemberLoader(groupJid);
		}
		new Thread(loader).start();
	}

	private void addAdmin(ContactEntry member) {
		if (member != null) {
			showLoading();
			// 414 is passed to the task and is also the message code the handler answers, reading
			// a boolean "result" from the message data; on true the screen ends with RESULT_OK.
			new Thread(new GroupOperationTask(handler, 414, member.name, groupJid)).start();
		}
	}

	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = DialogHelper.createLoadingDialog(this, getString(StringRes.loading));
		}
		loadingDialog.show();
		// Fallback timeout: if no reply arrives within 30 000 ms, the message with code 30000
		// hides the dialog; dismissLoading removes it sooner. Each call queues another one.
		handler.sendEmptyMessageDelayed(30000, 30000L);
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The timeout only hides the dialog; no error is shown and the pending work is not
			// stopped.
			case 30000:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case 414:
				if (msg.getData() != null) {
					dismissLoading();
					Bundle data = msg.getData();
					boolean flag = data.getBoolean("result");
					if (flag) {
						ToastAlone.showToast("添加成功");
						setResult(RESULT_OK);
						finish();
					} else {
						ToastAlone.showToast("添加失败");
					}
				}
				break;
			// The cast requires the posted object to be an ArrayList of ContactEntry.
			case membersLoadedWhat:
				adapter.setMembers((ArrayList<ContactEntry>) msg.obj);
				dismissLoading();
				if (adapter.getCount() == 0) {
					ToastAlone.showToast(getApplicationContext(), "暂无成员");
				}
				break;
			// Successful delete: for groups whose category number is not 2, the group avatar is
			// rebuilt from the nicknames of the members stored locally before success is reported.
			case 0: {
				GroupInfo groupEntry = ChatDatabase.groupNoticeDao.getGroup(groupJid);
				if (groupEntry != null) {
					int type = PIMEGroup.GroupType.valueOf(groupEntry.detail.getGroup().getCategory()).getNumber();
					if (type != 2) {
						List<ContactEntry> members = ChatDatabase.groupNoticeDao.getGroupMembers(groupJid);
						if (members != null) {
							ArrayList<String> names = new ArrayList<String>();
							// Each pass rebuilds the nickname list from the user-info cache and
							// counts members with no cached entry; empty nicknames get a
							// placeholder. The avatar task starts once every member is resolved,
							// or on the fifth pass (i == 4) at the latest. E.g. 6 members with 2
							// uncached give 4 names and needReq 2, so the task starts on the fifth
							// pass with those 4 names.
							for (int i = 0; i < 5; i++) {
								names.clear();
								int needReq = 0;
								for (ContactEntry member : members) {
									UserInfo2 userInfo = UserInfoCache.getInstance().getUserInfo(member.name);
									if (userInfo != null) {
										String nickName = userInfo.nickname;
										if (TextUtils.isEmpty(nickName)) {
											nickName = "空地址";
										}
										names.add(nickName);
									} else {
										needReq++;
									}
								}

								if (members.size() == names.size() || i >= 4 || needReq <= 0) {
									Thread thread = new Thread(new GroupAvatarTask(handler, groupJid, names));
									thread.start();
									break;
								}
							}

						}
					}
				}

				dismissLoading();
				// Selection mode stays on but nothing is picked, so the next button tap shows the
				// empty-selection toast until new members are chosen.
				adapter.getSelectedMembers().clear();
				ToastAlone.showToast(getApplicationContext(), "删除成功");
				break;
			}
			case 1:
				dismissLoading();
				ToastAlone.showToast(getApplicationContext(), "删除失败");
				break;
			}
		}

		// Cancels the pending 30 s timeout before hiding the dialog, so a late timeout cannot
		// close a dialog opened by a later request.
		private void dismissLoading() {
			handler.removeMessages(30000);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
	};

	@Subscribe
	public void showGroupMembers(GroupEvents.GroupMembersEvent event) {
		if (event != null && event.groupJid.equals(groupJid)) {
			// The current user is removed only in delete-selection or owner-transfer mode, so they
			// cannot pick themselves. The event's own list is edited in place, and only the first
			// match is removed.
			if (adapter.isSelectable() || (owner && from == 101)) {
				String myJid = ClientSession.rootNode.currentUser.userBuilder.getJid();
				for (int i = 0; i < event.members.size(); i++) {
					if (event.members.get(i).name.equals(myJid)) {
						event.members.remove(i);
						break;
					}
				}
			}
			// The list is filled on the main thread: the event comes on the loader's thread.
			handler.obtainMessage(membersLoadedWhat, event.members).sendToTarget();
		}
	}

	/**
	 * 群主转移
	 */
	public void transferOwner(final ContactEntry target) {
		// The confirmation names the target by its remark, or by the cached display name when the
		// remark is empty.
		String nickName = target.remark;
		final String name = target.name;
		if (TextUtils.isEmpty(nickName)) {
			nickName = UserInfoCache.getInstance().getDisplayName(name);
		}
		final String finalName = nickName;
		DialogHelper.showSimpleDialog(GroupMemberAct.this, "", getString(StringRes.dialog_ownerTransfer_pro, finalName),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ClientSession.rootNode.appManager.sendGroupAction(groupJid, name, new MessageSender.ResultCallback() {
							@Override
							public void block(int stage, final boolean result, ChatMessage request, int retrialCount) {
								// Stage 1 is the server's answer; only an accepted transfer sets the
								// result code (the from value) and closes.
								if (stage == 1) {
									// The callback may run off the main thread, so finishing and
									// toasting are moved onto it.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (result) {
												setResult(from);
												finish();
											} else {
												ToastAlone.showToast(getApplicationContext(), "转让失败");
											}
										}
									});
								}
							}
						});

					}
				});
	}

}
