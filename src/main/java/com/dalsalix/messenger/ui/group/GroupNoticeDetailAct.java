/*
 * Shows one group notice passed in the intent and, for admins, offers edit and delete through a
 * menu behind the title bar's right button. Admin status comes from the isAdmin extra, else from
 * the stored member role, else from a background admin-list load. The answer to that load arrives
 * through the GroupAdminsEvent subscriber and can show or hide the button later. Editing happens
 * in UpdateGroupNoticeAct and deletion in a background task that reports to the handler. Either
 * outcome goes back to the caller as RESULT_OK with the notice and an edit or delete flag, and
 * then the screen closes.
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
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.AppComponents;
import unnamed.ChatDatabase;
import unnamed.DialogHelper;
import unnamed.GroupEvents;
import unnamed.ContactEntry;
import unnamed.GroupDatabaseHelper;
import unnamed.JoinRequestStatusTask;
import unnamed.MessageDialog2;
import unnamed.Notice;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.ResourceIds.StringRes;
import unnamed.Subscribe;

public class GroupNoticeDetailAct extends BaseAct implements View.OnClickListener {

	private TitleBarLayout titleBar;
	private TextView titleView; // 公告标题
	private TextView authorView; // 作者信息
	private TextView contentView; //公告内容
	private Dialog moreDialog = null; // 右上角更多按钮点击后弹出来的对话框
	private Dialog loadingDialog; // 加载对话框
	private MessageDialog2 deleteDialog = null; // 删除公告确认框
	
	private boolean isAdmin = false;
	private String groupJid = null;
	
	private Notice notice = null; // 公告
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.act_group_noticedetail);

		titleBar = (TitleBarLayout) findViewById(IdRes.titlebar_layout);
		titleBar.hideRightText();
		titleBar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setOnRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu is built once and reused; this activity is its click listener, so taps
				// land in onClick.
				if (notice != null) {
					if (moreDialog == null) {
						moreDialog = DialogHelper.createEditNoticeDialog(GroupNoticeDetailAct.this, GroupNoticeDetailAct.this);
					}
					moreDialog.show();
				}
			}
		});

		initViews();
	}
	
	private void initViews() {
		titleView = (TextView) findViewById(IdRes.tv_notice_title);
		authorView = (TextView) findViewById(IdRes.tv_notice_author);
		contentView = (TextView) findViewById(IdRes.tv_notice_content);
		
		Intent intent = getIntent();
		// Without a notice extra the fields stay blank, groupJid stays null, no role lookup runs
		// and the button stays hidden.
		if (intent.hasExtra("notice")) {
			notice = (Notice)intent.getSerializableExtra("notice");
			if (notice != null) {
				groupJid = notice.groupJid;
				titleView.setText(notice.title);
				authorView.setText(notice.author + " " + notice.modifiedDate);
				contentView.setText(notice.content);
			}
		}
		
		titleBar.hideRightText();
		
		if (intent.hasExtra("isAdmin")) {
			isAdmin = intent.getBooleanExtra("isAdmin", false);
		} else {
			// Owner and admin roles both count as admin. When the current user is missing from the
			// local member table, the admin list is fetched on a worker thread and the result is
			// applied later by isAdmin(event).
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
		
		if (isAdmin && notice != null) {
			titleBar.showRightText();
		}
	}
	
	@Subscribe
	public void isAdmin(GroupEvents.GroupAdminsEvent event) {
		if (event != null && !TextUtils.isEmpty(event.groupJid) && event.groupJid.equals(groupJid)) {
			if (event.admins != null && event.admins.size() > 0) {
				try {
					// Reset first, so a user missing from a non-empty admin list loses the button;
					// a null or empty list leaves the previous value unchanged.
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
			
			if (isAdmin && notice != null) {
				titleBar.showRightText();
			} else {
				titleBar.hideRightText();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result carrying a notice is taken as an edit from UpdateGroupNoticeAct; the same
		// intent is passed on with edit=true so the list screen updates that entry.
		if (resultCode == RESULT_OK && data != null) {
			Notice notice = (Notice) data.getSerializableExtra("notice");
			if (notice != null) {
				data.putExtra("edit", true);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The menu is closed before either choice is acted on.
		if (moreDialog != null) {
			moreDialog.dismiss();
		}
		int resId = v.getId();
		if (resId == IdRes.tv_edit) {
			Intent intent = new Intent(GroupNoticeDetailAct.this, UpdateGroupNoticeAct.class);
			intent.putExtra("notice", notice);
			startActivityForResult(intent, 0);
		} else if (resId == IdRes.tv_delete) {
			showDeleteDialog();
		}
	}

	private void showDeleteDialog() {
		if (deleteDialog == null) {
			MessageDialog2.Builder builder = new MessageDialog2.Builder(GroupNoticeDetailAct.this);
			builder.setTitle("确认要删除本条公告?");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 执行删除
					deleteNotice();
				}
			});
			// Built once; later calls reuse the same confirmation dialog.
			deleteDialog = builder.build();
		}
		deleteDialog.show();
	}
	
	private void deleteNotice() {
		if (loadingDialog == null) {
			loadingDialog = DialogHelper.createLoadingDialog(this, getString(StringRes.loading));
		}
		loadingDialog.show();
		// 30 s fallback: the code-30000 message reaches the handler's default branch, which still
		// hides the dialog because every message does.
		handler.sendEmptyMessageDelayed(30000, 30000L);
		new Thread(new JoinRequestStatusTask(handler, notice)).start();
	}
	
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every reply, including the timeout, hides the loading dialog before the code is
			// checked.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			switch (msg.what) {
			// Code 3 means success: the deleted notice goes back with delete=true so the list
			// removes it.
			case 3:
				ToastAlone.showToast(getApplicationContext(), "删除成功");
				Intent intent = new Intent();
				intent.putExtra("notice", notice);
				intent.putExtra("delete", true);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 4:
				ToastAlone.showToast(getApplicationContext(), "删除失败");
				break;
			default:
				break;
			}
		}
	};
}
