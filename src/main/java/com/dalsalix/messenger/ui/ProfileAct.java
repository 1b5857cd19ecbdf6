/*
 * Shows one contact's profile for the jid passed as "self_jid". onCreate reads the extras and
 * finds the views. It takes the remark from ClientSession's contact list, binds whatever
 * UserInfoCache already holds, and asks the cache to fetch fresh data. bindContactInfo fills the
 * fields and chooses which actions to show: none for the signed-in user, the menu and send for a
 * friend, and add-again for anyone else. The @Subscribe handlers run while the activity is
 * registered on the session handle. They rebind on a vCard event for this jid, apply a new remark,
 * clean up after a deletion and confirm a sent friend request.
 */
package com.dalsalix.messenger.ui;
import unnamed.TextParcels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.avatar.AvatarEditorAct;
import com.dalsalix.messenger.ui.avatar.AvatarShowAct;
import com.dalsalix.messenger.ui.conversation.IMEConversationDetailController;
import com.dalsalix.messenger.ui.group.EditTextContextAct;
import com.dalsalix.messenger.utils.PhoneUtils;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.AddUserRequestEvent;
import unnamed.ClientSession;
import unnamed.ContactEvents;
import unnamed.ConversationController;
import unnamed.ConversationDbHelper;
import unnamed.ContactUtils;
import unnamed.DisplayOptions;
import unnamed.DialogHelper;
import unnamed.Events;
import unnamed.ImageLoader;
import unnamed.MessageDialog2;
import unnamed.ResourceIds;
import unnamed.SyncManager;
import unnamed.Subscribe;
import unnamed.TextPair;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.UserSession2;
import unnamed.UserSyncService;
import unnamed.VCardEvents;
import unnamed.AppState;
import unnamed.KeyHolder;

/**
 * 联系人首页
 */
public class ProfileAct extends BaseAct {
	private TextView remarkText, nameText, accountText, departmentText, phoneText, mailText;
	private RelativeLayout departmentLayout, phoneLayout, mailLayout;
	ImageView avatar;
	Button sendMessageButton, addAgainButton;
	private TitleBarLayout titleBar;
	private Dialog actionDialog;
	/**
	 * Last user info bound. It stays null until the first bind, and while null, showBigAvator does
	 * nothing.
	 */
	private UserInfo2 contactInfo;
	/**
	 * Read from the "canOperate" extra and used only by initTitleBar.
	 */
	private Boolean canOperate;

	private MessageDialog2 deleteDialog = null;
	String selfJid;
	private Boolean isFromScan = false;
	/**
	 * Nickname taken from the contact list. bindContactInfo reads it, and the remark menu item
	 * reads it at click time.
	 */
	private String remark = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.act_profile);
		titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
		selfJid = getIntent().getStringExtra("self_jid");
		isFromScan = getIntent().getBooleanExtra("isFromScan", false);
		canOperate = getIntent().getBooleanExtra("canOperate", false);
		
		// The order matters: updateActionVisibility uses buttons that initViews looks up.
		// initViews also hides the right text again, which replaces initTitleBar's canOperate
		// choice until a bind runs.
		initTitleBar();
		initViews();
		updateActionVisibility(selfJid);
		// The remark must be set before the bind below, because bindContactInfo reads this field
		// to lay out the name rows.
		remark = getRemark(selfJid);

		// The cached copy gives an immediate display. The async fetch runs whether or not the
		// cache had anything.
		UserInfo2 user = UserInfoCache.getInstance().getUserInfo(selfJid);
		if (user != null) {
			bindContactInfo(user);
		}
		UserInfoCache.getInstance().fetchUserInfoAsync(selfJid);
	}

	/**
	 * Returns false for an empty jid and for the signed-in user's own jid. Otherwise it scans the
	 * contact list for an exact jid match. Any exception during the lookup is printed and the
	 * result stays false.
	 */
	public Boolean isFriend(String jid) {
		Boolean flag = false;
		try {
			if ((!TextUtils.isEmpty(jid))
					&& (!jid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid()))) {
				if (ClientSession.rootNode.getConfig().contacts != null
						&& ClientSession.rootNode.getConfig().contacts
								.size() > 0) {
					for (UserSession2 contactInfo : ClientSession.rootNode.getConfig().contacts
							) {
						if (contactInfo.userBuilder.getJid().equals(jid)) {
							flag = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Only ever hides the controls, for the signed-in user or the system group jid. Showing them
	 * is left to bindContactInfo.
	 */
	public void updateActionVisibility(String jid) {
		if (jid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())
				|| jid.equals("system.group@chatapp.example")) {
			titleBar.hideRightText();
			sendMessageButton.setVisibility(View.GONE);
			addAgainButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the nickname of the first contact whose jid matches, with a null nickname mapped to "".
	 * With no match the result is also "".
	 */
	String getRemark(String jid) {
		String remark = "";
		for (UserSession2 contactInfo : ClientSession.rootNode.getConfig().contacts) {
			if (contactInfo.userBuilder.getJid().equals(jid)) {
				remark = (contactInfo.userBuilder.getNickname() == null) ? ("")
						: (contactInfo.userBuilder.getNickname());
				break;
			}
		}
		return remark;
	}

	/**
	 * 发送消息
	 */
	public void sendMsg(View item) {
		// Opens the conversation screen with this profile's jid in the "toJid" extra.
		Intent intent = new Intent(this, IMEConversationDetailController.class);
		intent.putExtra("toJid", selfJid);
		startActivity(intent);
	}

	void initTitleBar() {
		if (canOperate) {
			titleBar.showRightText();
		} else {
			titleBar.hideRightText();
		}
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// 右上角设置
		titleBar.setOnRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu opens only when the cache holds info for this jid. It is built on first
				// use and reused afterwards.
				UserInfo2 contact = UserInfoCache.getInstance().getUserInfo(selfJid);
				if (contact != null) {
					if (actionDialog == null) {
						actionDialog = DialogHelper.createProfileMoreDialog(ProfileAct.this,
								new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// This reads the remark field at click time, so a remark
										// changed by setRemarkSuccess is what the editor receives.
										openRemarkEditor(remark);
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										showDeleteDialog();
									}
								});
					}
					actionDialog.show();
				}
			}
		});
	}

	/**
	 * The action menu is closed first. The message is built on every call, but the dialog is built
	 * only once, so it keeps the text from the first call.
	 */
	private void showDeleteDialog() {
		if (actionDialog != null && actionDialog.isShowing()) {
			actionDialog.dismiss();
		}
		String strMessage = getString(ResourceIds.StringRes.dialog_delUser_pro,
				UserInfoCache.getInstance().getDisplayName(selfJid));
		if (deleteDialog == null) {
			deleteDialog = DialogHelper.showSimpleDialog(ProfileAct.this, "", strMessage,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The confirm dialog is dismissed before the delete work starts.
							deleteFriend(selfJid);
						}
					});
		}
		deleteDialog.show();
	}

	/**
	 * 删除该好友
	 */
	void deleteFriend(final String jid) {
		// UserSyncService.syncFriend runs for selfJid on a new thread, off the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				UserSyncService userSyncService = new UserSyncService();
				userSyncService.syncFriend(selfJid);
			}
		}).start();
	}

	/**
	 * 点击右方跳到备注/添加备注
	 */
	private void openRemarkEditor(String remark) {
		// Closes the action menu before opening the remark editor with the current remark.
		if (actionDialog != null && actionDialog.isShowing()) {
			actionDialog.dismiss();
		}
		EditTextContextAct.startMarkNameEdit(this, selfJid, remark);
	}

	/***
	 * 初始化view
	 */
	void initViews() {
		// Every action control starts hidden here, and bindContactInfo shows the ones that apply.
		avatar = (ImageView) findViewById(ResourceIds.IdRes.profile_avator);
		remarkText = (TextView) findViewById(ResourceIds.IdRes.profile_remark);
		nameText = (TextView) findViewById(ResourceIds.IdRes.profile_name);
		accountText = (TextView) findViewById(ResourceIds.IdRes.profile_account);
		departmentText = (TextView) findViewById(ResourceIds.IdRes.profile_department);
		phoneText = (TextView) findViewById(ResourceIds.IdRes.profile_phone);
		mailText = (TextView) findViewById(ResourceIds.IdRes.profile_mail);

		departmentLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.profile_l_department);
		phoneLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.profile_l_phone);
		mailLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.profile_l_mail);

		sendMessageButton = (Button) findViewById(ResourceIds.IdRes.profile_send_message);
		addAgainButton = (Button) findViewById(ResourceIds.IdRes.profile_add_again);

		titleBar.hideRightText();
		addAgainButton.setVisibility(View.GONE);
		sendMessageButton.setVisibility(View.GONE);
	}

	/**
	 * Own profile: opens the avatar editor with the full photo URL. Anyone else: opens the viewer
	 * with both the photo and thumbnail URLs. Without a bound user or a photo URL nothing happens.
	 */
	public void showBigAvator(View v) {
		if (contactInfo != null && contactInfo.photoUrl != null) {
			if (ClientSession.rootNode.currentUser.userBuilder.getJid()
					.equals(selfJid)) {
				Intent i = new Intent(this, AvatarEditorAct.class);
				if (contactInfo != null && contactInfo.photoUrl != null) {
					i.putExtra("photo_url", contactInfo.photoUrl);
				}
				startActivity(i);
			} else {
				Intent i = new Intent(this, AvatarShowAct.class);
				i.putExtra("picture_url", contactInfo.photoUrl);
				i.putExtra("thumbnail_url", contactInfo.thumbUrl);
				startActivity(i);
			}
		}
	}

	/**
	 * A null argument leaves the current display and stored info unchanged.
	 */
	private void bindContactInfo(UserInfo2 contactInfo) {
		if (contactInfo == null) {
			return;
		}
		this.contactInfo = contactInfo;

		// 头像
		if (!TextUtils.isEmpty(contactInfo.thumbUrl)) {
			DisplayOptions options = new DisplayOptions.Builder()
					.showImageOnLoading(ResourceIds.DrawableRes.ic_contact_used)
					.showImageOnFail(ResourceIds.DrawableRes.ic_contact_used)
					.showImageOnLoading(ResourceIds.DrawableRes.ic_contact_used).size(120, 120).build();
			ImageLoader.getInstance().displayImage(contactInfo.thumbUrl, avatar, options);
		}
		// 备注
		if (TextUtils.isEmpty(remark)) {
			remarkText.setText("");
			remarkText.setVisibility(View.GONE);
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			nameText.setTextColor(getResources().getColor(ResourceIds.ColorRes.color_333333));
		} else {
			remarkText.setText(remark);
			remarkText.setVisibility(View.VISIBLE);
			nameText.setTextColor(getResources().getColor(ResourceIds.ColorRes.color_9194A6));
		}

		// 姓名
		if (TextUtils.isEmpty(contactInfo.name)) {
			nameText.setText("");
		} else {
			nameText.setText(contactInfo.name + "");
		}

		// 帐号
		if (TextUtils.isEmpty(contactInfo.jid)) {
			accountText.setVisibility(View.GONE);
		} else {
			accountText.setVisibility(View.VISIBLE);
			accountText.setText(ContactUtils.jidToAccount(contactInfo.jid) + "");
		}

		if (TextUtils.isEmpty(contactInfo.department)) {
			departmentLayout.setVisibility(View.GONE);
		} else {
			departmentLayout.setVisibility(View.VISIBLE);
			departmentText.setText(contactInfo.department);
		}

		if (TextUtils.isEmpty(contactInfo.email)) {
			mailLayout.setVisibility(View.GONE);
		} else {
			mailLayout.setVisibility(View.VISIBLE);
			mailText.setText(contactInfo.email);
		}

		// 号码
		if (TextUtils.isEmpty(contactInfo.phone)) {
			phoneLayout.setVisibility(View.GONE);
		} else {
			phoneLayout.setVisibility(View.VISIBLE);
			// The phone number is shown as PhoneUtils.hideMiddlePhone returns it, not as stored.
			phoneText.setText(PhoneUtils.hideMiddlePhone(contactInfo.phone));
		}

		// Self: no actions. Friend: the menu and send button. Anyone else: add-again, plus send
		// only when isSameAccountType says the contact and the signed-in user share an account
		// type.
		if (contactInfo.jid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
			titleBar.hideRightText();
			addAgainButton.setVisibility(View.GONE);
			sendMessageButton.setVisibility(View.GONE);
		} else if (isFriend(contactInfo.jid)) {
			titleBar.showRightText();
			addAgainButton.setVisibility(View.GONE);
			sendMessageButton.setVisibility(View.VISIBLE);
		} else {
			titleBar.hideRightText();
			UserInfo2 loginuser = UserInfoCache.getInstance().getUserInfo(
					ClientSession.rootNode.currentUser.userBuilder.getJid());
			if (UserInfoCache.getInstance().isSameAccountType(contactInfo, loginuser)) {
				addAgainButton.setVisibility(View.VISIBLE);
				sendMessageButton.setVisibility(View.VISIBLE);
			} else {
				addAgainButton.setVisibility(View.VISIBLE);
				sendMessageButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 刷新vCard
	 */
	@Subscribe
	public void ShowVCardEvent(VCardEvents.UserEvent vCardE) {
		// Events whose user is null, or which carry a different jid, are ignored.
		if (vCardE.user != null && selfJid.equals(vCardE.user.jid)) {
			bindContactInfo(vCardE.user);
		}
	}

	void goBack() {
		finish();
	}

	/**
	 * 再次添加
	 */
	public void addAgain(View view) {
		// Opens the add-friend editor for this profile's jid.
		EditTextContextAct.startAddFriendEdit(this, selfJid);
	}

	/**
	 * Runs for any TextPair event, not only for this jid. The second element becomes the remark,
	 * with null or empty mapped to "". The nickname is then written to every contact matching
	 * selfJid, and both refresh events are posted once per match.
	 */
	@Subscribe
	public void setRemarkSuccess(TextPair setSuccess) {
		Toast.makeText(this, "设置备注成功!", Toast.LENGTH_SHORT).show();
		remark = TextUtils.isEmpty(setSuccess.second) ? "" : setSuccess.second;
		remarkText.setText(remark);
		remarkText.setVisibility(View.VISIBLE);
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		for (int i = 0; i < ClientSession.rootNode.getConfig().contacts.size(); i++) {
			if (ClientSession.rootNode.getConfig().contacts.get(i).userBuilder.getJid().equals(selfJid)) {
				ClientSession.rootNode.getConfig().contacts
						.get(i).userBuilder
						.setNickname(setSuccess.second);
				AppState.getSessionHandle().post(new TextParcels.ShowContacts());
				AppState.getSessionHandle().post(new Events.SyncStartedEvent());
			}
		}
	}

	// 接收删除好友成功的事件，并finish该界面
	@Subscribe
	public void DeleteFriendSuccess(KeyHolder keyHolder) {
		// Runs for any KeyHolder event. User info is refreshed on a new thread. Each session whose
		// conversation's other id equals keyHolder.value is hidden with display 0, synced, saved
		// to the database and announced with a refresh event. The screen then closes whether or
		// not any session matched.
		addAgainButton.setVisibility(View.VISIBLE);
		ToastAlone.showToast(this, "已成功删除好友！");
		new Thread(new Runnable() {
			@Override
			public void run() {
				SyncManager syncManager = new SyncManager();
				syncManager.fetchUserInfo();
			}
		}).start();

		if (ClientSession.rootNode.getSession().state.sessions != null) {
			for (int n = 0; n < ClientSession.rootNode.getSession().state.sessions.size(); n++) {
				if (ClientSession.rootNode.getSession().state.sessions.get(n).conversation
						.getOtherid().equals(keyHolder.value)) {
					ClientSession.rootNode.getSession().state.sessions.get(n).conversation
							.setDisplay(0);
					ConversationController.syncConversationDisplay(0, ClientSession.rootNode.getSession().state.sessions.get(n).conversation.getOtherid());
					new ConversationDbHelper(this)
							.saveConversation(ClientSession.rootNode.getSession().state.sessions.get(n));
					AppState.getSessionHandle().post(new Events.SyncStartedEvent());
				}
			}
		}
		finish();
	}

	@Subscribe
	public void AddUserRequestSuccess(AddUserRequestEvent event) {
		ToastAlone.showToast(this, "好友请求已成功发送！");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only when the request code is 2004, the result code is 2003 and data is present. It
		// then sends data's "msg4send" text to its "jid" through UserSyncService on a new thread.
		if (requestCode == 2004 && resultCode == 2003 && data != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					UserSyncService userSyncService = new UserSyncService();
					userSyncService.sendMessage(
							data.getStringExtra("jid"),
							data.getStringExtra("msg4send"));
				}
			}).start();
		}
	}
}
