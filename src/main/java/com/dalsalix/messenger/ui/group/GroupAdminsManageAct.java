/*
 * Shows a group's admins and lets the user add or remove them. initViews reads the group id and
 * starts GroupMemberLoader on a background thread; its reply arrives at handler as code 1301 and
 * fills the adapter and the prompt. Tapping the sentinel entry opens GroupMemberAct, and
 * onActivityResult reloads afterwards. Tapping any other entry opens its profile. A long press
 * asks for confirmation, then runs GroupOperationTask with code 415, whose reply reloads the list
 * and hides the loading dialog.
 */
package com.dalsalix.messenger.ui.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.ArrayList;

import unnamed.ResourceIds;
import unnamed.GroupMemberLoader;
import unnamed.GroupOperationTask;
import unnamed.DialogHelper;
import unnamed.UserInfoCache;
import unnamed.ContactEntry;
import unnamed.GroupDatabaseHelper;

public class GroupAdminsManageAct extends BaseAct {

	/**
	 * Equals 129; sent as the "from" extra so GroupMemberAct is opened for picking admins.
	 */
	public static int addAdminsFlag = 128 + 1;
	private ListView membersListView;
	private GroupMemberSelectAdapter adminAdapter;
	private String groupJid;
	private TitleBarLayout titleBar;
	private Dialog loadingDialog;
	private TextView promptTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.act_groupmember);
		titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setOnRightTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleEditMode();
			}
		});
		titleBar.setTitle(getString(ResourceIds.StringRes.groupDetail_ItemTitle_adminsManage));
		initViews();
		bindListeners();
	}

	/**
	 * Creates the dialog lazily on first use. It also queues a message with code 30000 to arrive
	 * after 30 seconds, which hideLoading removes when a 415 reply comes first.
	 */
	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = DialogHelper.createLoadingDialog(
					this, getString(ResourceIds.StringRes.loading));
		}
		loadingDialog.show();
		handler.sendEmptyMessageDelayed(30000, 30000);
	}

	private void bindListeners() {
		membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ContactEntry entry = (ContactEntry) parent
						.getItemAtPosition(position);
				// The entry whose name equals this sentinel is the add slot; every other entry's
				// name holds a jid, passed to ProfileAct as "self_jid".
				if (entry.name.equals("add_group_admins@chat.example")) {
					Intent intent = new Intent(GroupAdminsManageAct.this,
							GroupMemberAct.class);
					intent.putExtra("groupJID", groupJid);
					intent.putExtra("from", addAdminsFlag);
					startActivityForResult(intent, 0);
				} else {
					Intent intent = new Intent(GroupAdminsManageAct.this,
							ProfileAct.class);
					intent.putExtra("self_jid", entry.name);
					startActivity(intent);
				}
			}

		});
		membersListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ContactEntry entry = (ContactEntry) parent
						.getItemAtPosition(position);
				confirmRemoveAdmin(entry);
				return true;
			}
		});
	}

	/**
	 * The entry's phone field is used as the nickname, falling back to the cached display name for
	 * its jid. Removal runs off the main thread under code 415 so the reply reaches handler's 415
	 * case.
	 */
	void confirmRemoveAdmin(final ContactEntry contact) {
		String nickName = contact.phone;
		final String jid = contact.name;
		if (TextUtils.isEmpty(nickName))
			nickName = UserInfoCache.getInstance().getDisplayName(contact.name);
		DialogHelper.showSimpleDialog(
				GroupAdminsManageAct.this,
				"",
				getString(ResourceIds.StringRes.dialog_delAdmin_prompt, nickName),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showLoading();
						new Thread(new GroupOperationTask(handler,
								415, contact.name, groupJid)).start();
					}
				});
	}

	/**
	 * Switches the adapter into selectable mode and labels the right text for deletion. If it is
	 * already selectable, it only relabels the text as edit and leaves the adapter unchanged.
	 */
	private void toggleEditMode() {
		if (adminAdapter != null) {
			if (adminAdapter.isSelectable()) {
				titleBar.setRightText(getString(ResourceIds.StringRes.righttext_edit));
			} else {
				titleBar.setRightText(getString(ResourceIds.StringRes.righttext_del));
				adminAdapter.setSelectable(true);
			}
		}
	}

	private void initViews() {
		groupJid = getIntent().getStringExtra("groupJID");
		promptTextView = (TextView) findViewById(ResourceIds.IdRes.tv_adminsManage_prompt);
		promptTextView.setVisibility(View.VISIBLE);
		membersListView = (ListView) findViewById(ResourceIds.IdRes.listview_members);
		// The adapter is created once, with the application context.
		if (adminAdapter == null) {
			adminAdapter = new GroupMemberSelectAdapter(
					getApplicationContext(), false);
		}
		adminAdapter.setMode(GroupMemberSelectAdapter.EditMode.edit_admins);
		membersListView.setAdapter(adminAdapter);
		loadAdmins();
	}

	Handler handler = new Handler() {

		private void hideLoading() {
			handler.removeMessages(30000);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The list is reloaded whether or not removal succeeded; the outcome comes from the
			// "result" boolean in the data bundle.
			case 415:
				if (msg.getData() != null) {
					GroupAdminsManageAct.this.loadAdmins();
					hideLoading();
					if (msg.getData().getBoolean("result")) {
						ToastAlone.showToast("删除成功");
					} else {
						ToastAlone.showToast("删除失败");
					}
				}
				break;
			case 1301:
				// The loader's list arrives as the message object; the prompt is formatted with
				// the adapter's member count after the update.
				ArrayList<ContactEntry> result = (ArrayList<ContactEntry>) msg.obj;
				adminAdapter.setMembers(result);
				promptTextView.setText(getString(
						ResourceIds.StringRes.groupAdminsManage_Prompt_MaxAdmins,
						adminAdapter.getMemberCount()));
				break;
			}
		}
	};

	private void loadAdmins() {
		// Loads members filtered by GroupDatabaseHelper.ROLE_OWNER on a new thread, replying to
		// handler.
		new Thread(new GroupMemberLoader(groupJid, handler,
				GroupDatabaseHelper.ROLE_OWNER)).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 0 is the admin picker; the list reloads whatever result code comes back.
		case 0:
			loadAdmins();
			break;
		}
	}
}
