/*
 * Shows a chat group's details screen and lets the user change its avatar, name, notice, pin and
 * mute settings, members, ownership, class upgrade and membership. Data comes from three sources:
 * the local group database, which is read into two lazy caches; GroupInfoEvent and other EventBus
 * events, which refill those caches and redraw the screen; and the single Handler, which receives
 * integer-coded results from background tasks and drives the loading dialog. Sub-screens are
 * started with request codes that come back through onActivityResult, which uploads images,
 * refreshes members or shows follow-up dialogs. Role checks go through isMember and isOwner, which
 * both read the cached self entry.
 */
package com.dalsalix.messenger.ui.group;
import unnamed.Events;
import unnamed.PictureSourceDialog;

import android.app.Dialog;
import unnamed.ClientSession;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.selectPerson.SelectPersonAct;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.ui.group.addmember.AddGroupMemberAct;
import com.dalsalix.messenger.ui.group.grade.UpgradeClassAct;
import com.dalsalix.messenger.utils.EscapeUnescape;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.widget.CircleImageView;
import com.dalsalix.messenger.widget.SlideSwitchView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;

import unnamed.AppComponents;
import unnamed.EventBus;
import unnamed.ApiUrls;
import unnamed.AnalyticsFacade;
import unnamed.ChatDatabase;
import unnamed.ClassPromptDialog;
import unnamed.UserInfo2;
import unnamed.SyncResult;
import unnamed.DialogHelper;
import unnamed.DisplayOptions;
import unnamed.Subscribe;
import unnamed.GroupAvatarTask;
import unnamed.GroupInfo;
import unnamed.GroupEvents;
import unnamed.GroupLeaveTask;
import unnamed.ContactEntry;
import unnamed.GroupMemberLoader;
import unnamed.GroupDatabaseHelper;
import unnamed.ImageLoader;
import unnamed.Logger2;
import unnamed.MediaUploader;
import unnamed.MessageDialog2;
import unnamed.Notice;
import unnamed.ResourceIds;
import unnamed.SendGroupMessageTask;
import unnamed.UserInfoCache;
import unnamed.FileUtils2;

public class GroupDetailAct extends BaseAct implements View.OnClickListener {
	private TextView exitGroupView, authView, forbidTextView, myNickNameView, memberCountView, noticeView,
			ownerTransferView, upgradeView, adminsManageView;
	private TextView groupNameView;
	private SlideSwitchView notDisturbSwitch, isTopSwitch;
	private GridView memberGrid;
	private TextView emptyMemberView;
	private CircleImageView groupAvatarView;
	/**
	 * Read from the "groupJID" intent extra in initViews; it keys every database query, task and
	 * event comparison in this screen.
	 */
	private String groupJid;
	/**
	 * Set from each accepted GroupInfoEvent and passed to the upgrade screen, so it stays null
	 * until the first event arrives.
	 */
	private String bigAvatarUrl;

	private final int modeNormal = 0;
	private final int modeAdmin = 1;

	private PictureSourceDialog avatarPickerDialog;

	/**
	 * Request code handed to ImageUtils.cropImageUri, so a crop that is started returns through
	 * this value in onActivityResult and is uploaded from there.
	 */
	private final int shareImageId = 20;

	private TitleBarLayout titleBar = null;

	/**
	 * Lazy cache of the current user's entry in this group. It is filled by getSelfMember and
	 * cleared on every GroupInfoEvent so that role checks see the new data.
	 */
	private ContactEntry selfMember = null;
	/**
	 * Lazy cache filled by getGroupInfo and cleared together with selfMember on every
	 * GroupInfoEvent.
	 */
	private GroupInfo groupInfo = null;
	private Dialog loadingDialog;
	private Dialog exitGroupDialog = null;
	private Dialog noPermissionDialog = null;
	/**
	 * Target file for camera and crop output. It is created once in changeAvatar and read again in
	 * onActivityResult, so it must be set before the picker dialog opens.
	 */
	private Uri imageUri = null;

	/**
	 * A placeholder drawable is shown while the image loads and also when it fails, so a null or
	 * empty URL still leaves a group icon.
	 */
	private void loadGroupAvatar(String avatar) {
		DisplayOptions.Builder displayOptionsBuilder = new DisplayOptions.Builder();
		displayOptionsBuilder.showImageOnLoading(ResourceIds.DrawableRes.ic_groupchat_holo);
		displayOptionsBuilder.showImageOnFail(ResourceIds.DrawableRes.ic_groupchat_holo);
		ImageLoader.getInstance().displayImage(avatar, groupAvatarView, displayOptionsBuilder.build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.act_groupdetail);
		titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
	}

	private void initViews() {

		groupAvatarView = (CircleImageView) findViewById(ResourceIds.IdRes.iv_groupAvatar);
		groupNameView = (TextView) findViewById(ResourceIds.IdRes.tv_gName);
		forbidTextView = (TextView) findViewById(ResourceIds.IdRes.tv_Forbidtext);
		memberCountView = (TextView) findViewById(ResourceIds.IdRes.tv_groupMemberCount);
		memberGrid = (GridView) findViewById(ResourceIds.IdRes.gridView_gMember);
		emptyMemberView = (TextView) findViewById(ResourceIds.IdRes.tv_empty);
		myNickNameView = (TextView) findViewById(ResourceIds.IdRes.tv_gUserNickName);
		noticeView = (TextView) findViewById(ResourceIds.IdRes.tv_gNotice);
		ownerTransferView = (TextView) findViewById(ResourceIds.IdRes.tv_gOwnerTransfer);
		upgradeView = (TextView) findViewById(ResourceIds.IdRes.tv_gUpgrade);
		adminsManageView = (TextView) findViewById(ResourceIds.IdRes.tv_gAdminsManage);
		isTopSwitch = (SlideSwitchView) findViewById(ResourceIds.IdRes.check_isTop);
		notDisturbSwitch = (SlideSwitchView) findViewById(ResourceIds.IdRes.check_isNotDisturb);

		authView = (TextView) findViewById(ResourceIds.IdRes.tv_gAuth);

		exitGroupView = (TextView) findViewById(ResourceIds.IdRes.tv_ExitGroup);

		// Message 10001 shows the loading dialog before the database reads and the member-loading
		// thread start; a later 10002 or the 30-second timeout hides it.
		groupJid = getIntent().getStringExtra("groupJID");
		handler.sendEmptyMessage(10001);
		getGroupInfo();
		getSelfMember();
		// Only the cached name is shown here; the rest of the screen is filled when a matching
		// GroupInfoEvent reaches showGroupInfo.
		if (groupInfo != null)
			groupNameView.setText(groupInfo.name);
		final SyncResult roomConfig = ChatDatabase.roomConfigDao.queryRoomConfig(groupJid);
		// The mute switch follows roomConfig.isError() and the pin switch follows isSuccess().
		// Listeners are attached only later in bindListeners, so these setChecked calls do not
		// reach them.
		notDisturbSwitch.setChecked(roomConfig.isError());
		isTopSwitch.setChecked(roomConfig.isSuccess());
		// Writes the stored values back through the same setters the switches use, so the session
		// settings, the conversation table and the room config start out agreeing.
		setNotDisturb(groupJid, roomConfig.isError());
		setGroupTop(groupJid, roomConfig.isSuccess());
		exitGroupView.setVisibility(View.GONE);
		// Runs off the main thread and reports through the handler; the handler is passed so
		// results land in handleMessage.
		Thread loadMembers = new Thread(new GroupMemberLoader(groupJid, handler, true));
		loadMembers.start();

		bindListeners();
	}

	private void bindListeners() {
		groupAvatarView.setOnClickListener(this);
		groupNameView.setOnClickListener(this);
		noticeView.setOnClickListener(this);
		exitGroupView.setOnClickListener(this);
		myNickNameView.setOnClickListener(this);
		ownerTransferView.setOnClickListener(this);
		upgradeView.setOnClickListener(this);
		adminsManageView.setOnClickListener(this);
		findViewById(ResourceIds.IdRes.li_groupMember).setOnClickListener(this);
		findViewById(ResourceIds.IdRes.Re_groupmember).setOnClickListener(this);
		isTopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setGroupTop(groupJid, isChecked);
			}
		});
		notDisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setNotDisturb(groupJid, isChecked);
			}
		});

		/* 群成员的点击事件 */
		memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactEntry member = (ContactEntry) parent.getItemAtPosition(position);
				if (member != null) {
					boolean isAdmin = isMember();
					// The add and delete tiles are recognised by these fixed sentinel names rather
					// than by position. Any other entry is a real member and opens that member's
					// profile.
					if (member.name.equals("add@chat.example")) {
						// isMember is true for any role other than plain member, so only owners
						// and admins may invite.
						if (isAdmin) {
							AddGroupMemberAct.startInviteMembers(GroupDetailAct.this, groupJid);
						} else {
							ToastAlone.showToast(getApplicationContext(),
									getString(ResourceIds.StringRes.groupDetail_Toast_PermissionDenied));
						}
					} else if (member.name.equals("del@chat.example")) {
						if (isAdmin) {
							Intent intent = new Intent(GroupDetailAct.this, GroupMemberAct.class);
							intent.putExtra("groupJID", groupJid);
							intent.putExtra("isAdmin", isAdmin);
							intent.putExtra("isMultiChoiceMode", true);
							intent.putExtra("from", 2);
							// Request code 2 brings the picker's result back to case 2 of
							// onActivityResult, where the member list is reloaded or an invite
							// list is sent.
							startActivityForResult(intent, 2);
						} else {
							ToastAlone.showToast(getApplicationContext(),
									getString(ResourceIds.StringRes.groupDetail_Toast_PermissionDenied));
						}
					} else {
						Intent intent = new Intent(GroupDetailAct.this, ProfileAct.class);
						intent.putExtra("self_jid", member.name);
						startActivity(intent);
					}
				}
			}
		});

	}
	// 设置群置顶

	void setGroupTop(String groupId, Boolean isTop) {
		// Applies the pin flag in three places (session settings, the conversation row for the
		// current user, and the room config as 1 or 0), then posts RefreshEvent so that subscribed
		// views reload.
		ClientSession.rootNode.getSession().settings.setPinned(groupId, isTop);
		ChatDatabase.conversationDao.setConversationTop(ClientSession.rootNode.currentUser.userBuilder.getJid(), groupId, isTop);
		ChatDatabase.roomConfigDao.setRoomTop(groupId, isTop?1:0);
		EventBus.getInstance().post(new Events.RefreshEvent());
	}

	// 设置群免打扰
	void setNotDisturb(String groupId, Boolean isNotDisturb) {
		// Mirrors setGroupTop for the mute flag, but the room config stores -1 for muted and 0
		// otherwise.
		ClientSession.rootNode.getSession().settings.setMuted(groupId, isNotDisturb);
		ChatDatabase.conversationDao.setConversationMuted(ClientSession.rootNode.currentUser.userBuilder.getJid(), groupId, isNotDisturb);
		ChatDatabase.roomConfigDao.setRoomDisturb(groupId, isNotDisturb ? -1 : 0);
		EventBus.getInstance().post(new Events.RefreshEvent());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive while the activity is closing are dropped.
		if (!isFinishing()) {
			switch (requestCode) {
			// Request codes 0 and 1 are the two codes given to PictureSourceDialog in
			// changeAvatar. Case 0 reads the image written to imageUri, case 1 the URI returned in
			// the data.
			case 0:
				if (resultCode == RESULT_OK) {
					Uri imageUrl = null;
					Bitmap bitmap = null;
					// Source order: first the file at imageUri; if that fails, the URI in the
					// result; if that also fails, a thumbnail Bitmap in the "data" extra, which is
					// written as JPEG to imageUri so that the crop step has a file.
					if (imageUri != null && FileUtils2.fileExists(imageUri.getSchemeSpecificPart())) {
						MediaScannerConnection.scanFile(this, new String[] { imageUri.getSchemeSpecificPart() },
								new String[] { "image/jpeg", "image/png" }, null);
						bitmap = ImageUtils.getCompressBitmapByUri(this, imageUri, 360, 360);
						if (bitmap != null)
							imageUrl = imageUri;

					}
					if (bitmap == null && data != null) {// 如果相机没有返回savedUri,尝试从其他地方读取照片路径
						if (data.getData() != null) {
							bitmap = ImageUtils.getCompressBitmapByUri(this, data.getData(), 360, 360);
							if (bitmap != null)
								imageUrl = data.getData();
						}
						if (bitmap == null && data.getExtras() != null) {
							bitmap = (Bitmap) data.getExtras().getParcelable("data");
							if (bitmap != null) {
								FileOutputStream outputStream = null;
								try {
									outputStream = new FileOutputStream(new File(imageUri.getSchemeSpecificPart()));
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
									imageUrl = imageUri;
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									IOUtils.closeQuietly(outputStream);
								}
							}
						}
					}
					// cropImageUri returning false means no crop was started, so the decoded
					// bitmap is uploaded directly. Otherwise the upload happens when the crop
					// returns under shareImageId.
					if (!ImageUtils.cropImageUri(this, imageUrl, imageUri, 20, 120, 120)) {
						handler.sendEmptyMessage(10001);
						new MediaUploader().uploadGroupAvatar(handler, bitmap, groupJid);
					}
				}
				break;
			case 1:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						Uri imageUrl = data.getData();
						// Same crop-or-upload choice as case 0, but the source is always the
						// returned URI and no loading dialog is shown.
						if (!ImageUtils.cropImageUri(this, imageUrl, imageUri, 20, 120, 120)) {
							Bitmap bitmap = ImageUtils.getCompressBitmapByUri(this, imageUrl, 360, 360);
							new MediaUploader().uploadGroupAvatar(handler, bitmap, groupJid);
						}
					}
				}
				break;
			case 2:// flush members list
				// When the picker returns an "inviteList", its set of JIDs is copied into a list
				// and sent as an invite. Any other return reloads the members from the database.
				if (data != null && data.hasExtra("inviteList")) {
					@SuppressWarnings("unchecked")
					HashSet<String> collection = (HashSet<String>) data.getSerializableExtra("inviteList");
					ArrayList<String> jids = new ArrayList<String>();
					for (String jid : collection) {
						jids.add(jid);
					}
					inviteMembers(jids);
				} else {
					final ArrayList<ContactEntry> members = ChatDatabase.groupNoticeDao.getGroupMembers(groupJid);
					GroupMemberAdapter groupMemberAdapter = (GroupMemberAdapter) memberGrid.getAdapter();
					if (members != null) {
						// The adapter is refreshed only when the database count differs from the
						// adapter count. For example, 5 stored members against 5 adapter items
						// leaves the grid untouched.
						if (members.size() != groupMemberAdapter.getCount()) {
							boolean isAdmin = isMember();
							groupMemberAdapter.updateAddRemoveItems(isAdmin, true);
							groupMemberAdapter.setMembers(members);
							memberCountView.setText(members.size() + "人");
						}
					}
				}
				break;
			case 3:
				if (data != null && data.hasExtra("noticeTitle")) {
					String note = data.getStringExtra("noticeTitle");
					noticeView.setText(note);

				}
				break;
			// Crop result: the same image-source fallback as case 0, except that a thumbnail from
			// the extras is not saved, and the result is uploaded unconditionally.
			case shareImageId:
				if (resultCode == RESULT_OK) {
					Uri imageUrl = null;
					Bitmap bitmap = null;
					if (imageUri != null && FileUtils2.fileExists(imageUri.getSchemeSpecificPart())) {
						bitmap = ImageUtils.getCompressBitmapByUri(this, imageUri, 360, 360);
						if (bitmap != null)
							imageUrl = imageUri;

					}
					if (bitmap == null && data != null) {// 如果相机没有返回savedUri,尝试从其他地方读取照片路径
						if (data.getData() != null) {
							bitmap = ImageUtils.getCompressBitmapByUri(this, data.getData(), 360, 360);
							if (bitmap != null)
								imageUrl = data.getData();
						}
						if (bitmap == null && data.getExtras() != null) {
							bitmap = (Bitmap) data.getExtras().getParcelable("data");
						}
					}
					new MediaUploader().uploadGroupAvatar(handler, bitmap, groupJid);
				}
				break;
			case 10103:
			case 10104:
				if (resultCode == RESULT_OK) {
					ToastAlone.showToast("success");
				}
				break;
			// Return from the owner-transfer member list, whatever its result code: members are
			// reloaded in the background with no handler to report to, and the screen closes.
			case 101:
				new Thread(new GroupMemberLoader(groupJid, null, true)).start();
				finish();
				break;
			case 102:
				// Return from the upgrade screen: the returned name and avatar are shown in a
				// ClassPromptDialog.
				if ((resultCode == RESULT_OK) && null != data) {
					ClassPromptDialog classPromptDialog = new ClassPromptDialog(this, ResourceIds.StyleRes.msgDialog,
							data.getStringExtra("groupAvatar"), data.getStringExtra("groupName"));
					classPromptDialog.show();
				}
				break;
			}
		}
	}

	/**
	 * Null or empty lists are ignored. Otherwise the loading dialog is shown and
	 * SendGroupMessageTask reports back through the handler; messages 0 and 1 handle success and
	 * failure.
	 */
	private void inviteMembers(ArrayList<String> inviteList) {
		if (inviteList == null || inviteList.size() == 0)
			return;
		handler.sendEmptyMessage(10001);

		Thread thread = new Thread(new SendGroupMessageTask(groupJid, inviteList, handler));
		thread.start();
	}

	/**
	 * Acts only on a rename of the current user. It updates both the nickname row and that user's
	 * tile in the grid, if an adapter exists.
	 */
	@Subscribe
	public void updateGMyName(final GroupEvents.NamePairEvent gname) {
		if (gname.key.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
			if (myNickNameView != null) {
				myNickNameView.setText(gname.value);
				if (memberGrid != null && memberGrid.getAdapter() != null) {
					((GroupMemberAdapter) memberGrid.getAdapter()).setMemberNickname(gname.key, gname.value);
				}
			}
		}
	}

	@Subscribe
	public void showGroupInfo(final GroupEvents.GroupInfoEvent groupInfoEvent) {
		// Ignores events for other groups, events without a JID, and events that arrive while the
		// screen is closing.
		if (groupInfoEvent != null && !TextUtils.isEmpty(groupJid) && !TextUtils.isEmpty(groupInfoEvent.groupJid)
				&& groupJid.equals(groupInfoEvent.groupJid) && !isFinishing()) {
			// Clearing both caches first makes getSelfMember and getGroupInfo query the database
			// again, so role checks below see the updated data.
			groupInfo = null;
			selfMember = null;
			getSelfMember();
			getGroupInfo();
			if (groupInfo != null)
				groupInfo.detail.setGroup(groupInfoEvent.group);
			// A result code of 0 for a group not marked deleted fills the screen. Any other result
			// shows the no-permission dialog.
			if (groupInfoEvent.ret == 0 && groupInfoEvent.group.getIsDeleted() != 1) {
				try {
					if (groupNameView != null) {

						if (groupInfoEvent.group != null) {
							// Category 2 switches the screen to class wording: the avatar and edit
							// icon are shown, the admin manager replaces the upgrade entry, and
							// the item titles change to class text.
							if (PIMEGroup.GroupType.valueOf(groupInfoEvent.group.getCategory()).getNumber() == 2) {
								findViewById(ResourceIds.IdRes.view_line_sub).setVisibility(View.GONE);
								groupAvatarView.setVisibility(View.VISIBLE);
								findViewById(ResourceIds.IdRes.iv_edit).setVisibility(View.VISIBLE);
								((TextView) findViewById(ResourceIds.IdRes.tv_itemTitle_gName))
										.setText(getResources().getString(ResourceIds.StringRes.groupDetail_ItemTitle_className));
								((TextView) findViewById(ResourceIds.IdRes.tv_itemTitle_gMember))
										.setText(getResources().getString(ResourceIds.StringRes.groupDetail_ItemTitle_classMember));
								ownerTransferView
										.setText(getResources().getString(ResourceIds.StringRes.groupDetail_ItemTitle_classOwnerTransfer));
								upgradeView.setVisibility(View.GONE);
								adminsManageView.setVisibility(View.VISIBLE);
							} else {
								findViewById(ResourceIds.IdRes.view_line_sub).setVisibility(View.VISIBLE);
								groupAvatarView.setVisibility(View.GONE);
								findViewById(ResourceIds.IdRes.iv_edit).setVisibility(View.GONE);
								((TextView) findViewById(ResourceIds.IdRes.tv_itemTitle_gName))
										.setText(getResources().getString(ResourceIds.StringRes.groupDetail_ItemTitle_groupName));
								((TextView) findViewById(ResourceIds.IdRes.tv_itemTitle_gMember))
										.setText(getResources().getString(ResourceIds.StringRes.groupDetail_ItemTitle_groupMember));
								ownerTransferView
										.setText(getResources().getString(ResourceIds.StringRes.groupDetail_ItemTitle_groupOwnerTransfer));
								upgradeView.setVisibility(View.VISIBLE);
								adminsManageView.setVisibility(View.GONE);
							}
							bigAvatarUrl = groupInfoEvent.group.getBigAvatar();
							// The avatar is loaded only when it is visible, which happens only in
							// class mode.
							if (groupAvatarView.getVisibility() == View.VISIBLE) {
								loadGroupAvatar(groupInfoEvent.group.getBigAvatar());
							}
							groupNameView.setText(groupInfoEvent.group.getName());
							myNickNameView
									.setText(selfMember != null && !TextUtils.isEmpty(selfMember.phone) ? selfMember.phone : "");

							boolean isAdmin = isMember();
							boolean isOwner = isOwner();
							// The owner-only section is shown when isOwner is true, which also
							// covers admins of a category 0 group.
							if (isOwner) {
								findViewById(ResourceIds.IdRes.linear_owner).setVisibility(View.VISIBLE);
							} else {
								findViewById(ResourceIds.IdRes.linear_owner).setVisibility(View.GONE);
							}
							// The adapter is created once, on the first accepted event; later
							// events reuse it and only refresh its add/remove tiles and member
							// list.
							if (memberGrid.getAdapter() == null) {
								GroupMemberAdapter groupMemberAdapter = new GroupMemberAdapter(
										getApplicationContext(), isAdmin);
								memberGrid.setAdapter(groupMemberAdapter);
							}
							ArrayList<ContactEntry> members = ChatDatabase.groupNoticeDao.getGroupMembers(groupJid);
							GroupMemberAdapter groupMemberAdapter = (GroupMemberAdapter) memberGrid.getAdapter();
							groupMemberAdapter.updateAddRemoveItems(isAdmin, true);
							groupMemberAdapter.setMembers(members);
							// An empty adapter shows the no-members text. Otherwise the count
							// shows distinct member names followed by the people suffix.
							if (groupMemberAdapter.getCount() == 0) {
								memberCountView.setText("");
								emptyMemberView.setText("暂无群成员");
								emptyMemberView.setVisibility(View.VISIBLE);
							} else {
								memberCountView.setText(countMembers(members) + "人");
								emptyMemberView.setVisibility(View.GONE);
							}
							exitGroupView.setVisibility(View.VISIBLE);
							if (isOwner) {
								exitGroupView.setText(getString(ResourceIds.StringRes.btn_admin_exitgroup));
							} else {
								exitGroupView.setText(getString(ResourceIds.StringRes.btn_user_exitgroup));
							}
						}

						handler.sendEmptyMessage(10002);

					}
				} catch (Exception e) {
					e.printStackTrace();
					GroupMemberAdapter groupMemberAdapter = (GroupMemberAdapter) memberGrid.getAdapter();
					if (groupMemberAdapter != null && groupMemberAdapter.getCount() == 0) {
						emptyMemberView.setText("获取群成员出错");
						emptyMemberView.setVisibility(View.VISIBLE);
					} else {
						emptyMemberView.setVisibility(View.GONE);
					}

				}
			} else {
				try {
					handler.sendEmptyMessage(10002);

					// The dialog is built once and reused. Confirming it leaves the group through
					// GroupLeaveTask without handler callbacks.
					if (noPermissionDialog == null) {
						MessageDialog2.Builder builder = new MessageDialog2.Builder(this);
						builder.setTitle("暂无权限查看");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								noPermissionDialog.dismiss();
								Thread leaveTask = new Thread(new GroupLeaveTask(groupJid, true));
								leaveTask.start();
							}
						});
						noPermissionDialog = builder.build();
					}
					noPermissionDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Counts distinct member names, so duplicates are counted once: entries a, b, a give "2".
	 */
	private String countMembers(ArrayList<ContactEntry> members) {
		ArrayList<String> jids = new ArrayList<String>();
		for (ContactEntry member : members) {
			if (!jids.contains(member.name)) {
				jids.add(member.name);
			}
		}
		return String.valueOf(jids.size());
	}

	/**
	 * True only when the self entry exists and its sortType is not ROLE_MEMBER, so both owners and
	 * admins pass. It refreshes the self cache first if it is empty.
	 */
	boolean isMember() {
		getSelfMember();
		if (selfMember != null
				&& (selfMember == null ? false : selfMember.sortType != GroupDatabaseHelper.ROLE_MEMBER)) {
			return true;
		} else
			return false;
	}

	/**
	 * The ternary covers the whole OR, so when selfMember is non-null the result is true for
	 * ROLE_OWNER, or for ROLE_ADMIN in a group whose category is 0.
	 */
	boolean isOwner() {
		boolean isOwner = false;
		getSelfMember();
		if (selfMember != null) {
			GroupInfo groupInfo = getGroupInfo();
			isOwner = selfMember == null ? false : selfMember.sortType == GroupDatabaseHelper.ROLE_OWNER
					|| (groupInfo != null && groupInfo.detail.getGroup().getCategory()==0 && selfMember.sortType == GroupDatabaseHelper.ROLE_ADMIN);
		}
		return isOwner;
	}

	/**
	 * Queried at most once until showGroupInfo clears the cache; a null result is queried again on
	 * the next call.
	 */
	ContactEntry getSelfMember() {
		if (selfMember == null) {
			selfMember = ChatDatabase.groupNoticeDao.getGroupMember(groupJid, ClientSession.rootNode.currentUser.userBuilder.getJid());
		}
		return selfMember;
	}

	GroupInfo getGroupInfo() {
		if (groupInfo == null) {
			groupInfo = ChatDatabase.groupNoticeDao.getGroup(groupJid);
		}
		return groupInfo;
	}

	/**
	 * Only users that isMember accepts may change the avatar. The picker dialog and imageUri are
	 * created on first use and reused afterwards.
	 */
	void changeAvatar() {
		if (!isMember()) {
			ToastAlone.showToast(getResources().getString(ResourceIds.StringRes.groupDetail_Toast_PermissionDenied));
		} else {
			if (avatarPickerDialog == null) {
				if (imageUri == null)
					imageUri = ImageUtils.getOutputMediaFileUri();
				avatarPickerDialog = new PictureSourceDialog(this, ResourceIds.StyleRes.DownToUpSlideDialog, imageUri, 0,
						1);
			}
			avatarPickerDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == ResourceIds.IdRes.iv_groupAvatar) {
			changeAvatar();
		} else if (viewId == ResourceIds.IdRes.tv_gName) {
			if (isMember()) {
				EditTextContextAct.startGroupNameEdit(this, groupNameView.getText().toString(), groupJid);
			} else {
				ToastAlone.showToast(getApplicationContext(), getString(ResourceIds.StringRes.groupDetail_Toast_PermissionDenied));
			}
		} else if (viewId == ResourceIds.IdRes.li_groupMember || viewId == ResourceIds.IdRes.Re_groupmember) {
			// The member list opens only when the adapter holds more than one item.
			if (memberGrid.getAdapter() != null && memberGrid.getAdapter().getCount() > 1) {
				Intent intent = new Intent(this, GroupMemberAct.class);
				intent.putExtra("groupJID", groupJid);
				intent.putExtra("isAdmin", isMember());
				startActivity(intent);
			}
		} else if (viewId == ResourceIds.IdRes.tv_gUserNickName) {
			EditTextContextAct.startGroupMyNameEdit(this, myNickNameView.getText().toString(), groupJid);
		} else if (viewId == ResourceIds.IdRes.tv_gNotice) {
			Intent intent = new Intent(this, GroupNoticeListAct.class);
			intent.putExtra("groupJID", groupJid);
			intent.putExtra("isAdmin", isMember());
			// Request code 3 returns a "noticeTitle" extra, which replaces the notice text.
			startActivityForResult(intent, 3);
		} else if (viewId == ResourceIds.IdRes.tv_gOwnerTransfer) {
			// The transfer screen opens only for users that isOwner accepts; for others the click
			// does nothing.
			boolean isOwner = isOwner();
			if (isOwner) {
				Intent intent = new Intent(this, GroupMemberAct.class);
				intent.putExtra("groupJID", groupJid);
				intent.putExtra("isAdmin", isMember());
				intent.putExtra("isOwner", isOwner());
				intent.putExtra("from", 101);
				startActivityForResult(intent, 101);
			}
		}else if (viewId == ResourceIds.IdRes.tv_gUpgrade){
			Intent intent = new Intent(this, UpgradeClassAct.class);
			intent.putExtra("groupJID", groupJid);
			intent.putExtra("bigAvatar", bigAvatarUrl);
			startActivityForResult(intent, 102);
		}else if (viewId == ResourceIds.IdRes.tv_gAdminsManage){
			Intent intent = new Intent(this, GroupAdminsManageAct.class);
			intent.putExtra("groupJID", groupJid);
			startActivity(intent);
		} else if (viewId == ResourceIds.IdRes.tv_ExitGroup) {
			// The confirm dialog is built once. Its positive button calls exitGroup after
			// dismissing.
			if (exitGroupDialog == null) {
				MessageDialog2.Builder builder = new MessageDialog2.Builder(this);
				builder.setMessage("确认要退出群聊吗？退出群聊后，将不再接收此群聊任何消息。");
				builder.setGravity2(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitGroupDialog.dismiss();
					}
				});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitGroupDialog.dismiss();
						exitGroup();
					}
				});
				exitGroupDialog = builder.build();
			}
			exitGroupDialog.show();
		}
	}

	/**
	 * Chooses the branch in exitGroup. It starts at 0; a value of 1 makes exitGroup leave without
	 * handler callbacks.
	 */
	private int pendingAction = 0;

	private void exitGroup() {
		handler.sendEmptyMessage(10001);
		if (pendingAction == 1) {
			Thread leaveTask = new Thread(new GroupLeaveTask(groupJid, true));
			leaveTask.start();
		} else {
			// With a handler, the leave task can report through messages 2 and 3, which close the
			// screen or show the failure toast. The owner flag is passed along with it.
			Thread leaveTask = new Thread(new GroupLeaveTask(handler, groupJid, isOwner()));
			leaveTask.start();
		}
	}

	@Subscribe
	public void onReceiveExitGroupEvent(final GroupEvents.JidOnlyEvent event) {
		// Posted to the handler so that finishing and dialog changes run on the handler's thread,
		// whatever thread delivered the event. Only an event for this group's JID closes the
		// screen.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing() && event != null && event.jid.equals(groupJid)) {
					handler.sendEmptyMessage(10002);
					setResult(RESULT_OK);
					finish();
				}
			}

		});
	}

	/**
	 * Opens the share sheet by sending message 21; all share work happens in the handler.
	 */
	public void shareGroup(View v) {

		String groupJidtemp = groupJid.split("@")[0];
		handler.obtainMessage(21).sendToTarget();
	}

	/**
	 * Created as a field, so it is bound to the thread that constructs the activity. Background
	 * tasks report here using the integer codes handled below.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10001:
				if (loadingDialog == null) {
					loadingDialog = DialogHelper.createLoadingDialog(GroupDetailAct.this,
							getString(ResourceIds.StringRes.loading));
				}
				loadingDialog.show();
				// Schedules message 30000 as a 30-second timeout, so the loading dialog hides
				// itself if no 10002 arrives.
				handler.sendEmptyMessageDelayed(30000, 30000L);
				break;
			case 10002:
			case 30000:
				if (loadingDialog != null)
					loadingDialog.dismiss();
				// Removing pending 30000 messages stops a stale timeout from dismissing a dialog
				// shown again later.
				handler.removeMessages(30000);
				break;
			case 0:
				handler.sendEmptyMessage(10002);
				ToastAlone.showToast(getApplicationContext(), "邀请发送成功");
				getGroupInfo();
				// After a successful invite, for groups whose category is not 2, a list of display
				// names is built for the group avatar from the stored members plus the invited
				// JIDs.
				if (msg.obj != null && groupInfo != null
						&& PIMEGroup.GroupType.valueOf(groupInfo.detail.getGroup().getCategory()).getNumber() != 2) {

					ArrayList<String> jids = (ArrayList<String>) msg.obj;
					ArrayList<ContactEntry> members = ChatDatabase.groupNoticeDao.getGroupMembers(groupJid);
					ArrayList<String> strings = new ArrayList<String>();
					if (members != null) {
						// 未取到的用户数在各次重试间累计
						int t = 0;
						int trys = 0;
						while (true) {
							strings.clear();
							for (ContactEntry member : members) {
								UserInfo2 contactInfo = UserInfoCache.getInstance().getUserInfo(member.name);
								if (contactInfo != null) {
									String nname = contactInfo.name;
									if (TextUtils.isEmpty(nname)) {
										nname = "空地址";
									}
									strings.add(nname);
								} else {
									t++;
								}
							}
							for (String string : jids) {
								UserInfo2 contactInfo = UserInfoCache.getInstance().getUserInfo(string);
								if (contactInfo != null) {
									String nname = contactInfo.name;
									if (TextUtils.isEmpty(nname)) {
										nname = "空地址";
									}
									strings.add(nname);
								} else {
									t++;
								}
							}
							trys++;
							// Stops when every name resolved, after 5 passes, or when no lookup
							// has ever failed. For example, 3 members and 2 invitees with one
							// unknown user give 4 names out of 5 and t = 1, so passes continue
							// until trys reaches 5.
							if (members.size() + jids.size() == strings.size() || trys >= 5 || t <= 0)
								break;
						}
						// Runs even when some names are missing, using whatever was collected on
						// the last pass.
						new Thread(new GroupAvatarTask(this, groupJid, strings)).start();
					}
				}
				break;
			case 1:
				handler.sendEmptyMessage(10002);
				ToastAlone.showToast(getApplicationContext(), "邀请发送失败");
				break;
			case 2:
				handler.sendEmptyMessage(10002);
				ToastAlone.showToast(getApplicationContext(), "退群成功");
				setResult(RESULT_OK);
				finish();
				break;
			case 3:
				handler.sendEmptyMessage(10002);
				ToastAlone.showToast(getApplicationContext(), "退群失败");
				break;
			case 5:
				// Shows the title of the first notice in the list, or clears the text when the
				// list is null or empty.
				if (msg.obj != null) {
					ArrayList<Notice> data = (ArrayList<Notice>) msg.obj;

					if (data != null && data.size() > 0) {
						noticeView.setText(data.get(0).title);
					} else {
						noticeView.setText("");
					}
				} else {
					noticeView.setText("");
				}
				break;
			// Avatar upload finished: the new URL is read from the network's cached group. If that
			// lookup throws, the avatar stays null and the placeholder is shown.
			case 419:
				String avatar = null;
				try {

					avatar = ClientSession.rootNode.getNetwork().getCachedGroup(groupJid).detail.getGroup().getBigAvatar();

				} catch (Exception e) {
					e.printStackTrace();
				}
				ToastAlone.showToast("修改头像成功");
				loadGroupAvatar(avatar);
				handler.sendEmptyMessage(10002);
				break;
			case 21:
				String groupJidtemp = groupJid.split("@")[0];
				final String shareUrl = ApiUrls.getShareGroupUrl();
				final String appName = getResources().getString(ResourceIds.StringRes.app_name);
				final UserInfo2 userInfo = UserInfoCache.getInstance().getUserInfo(
						ClientSession.rootNode.currentUser.userBuilder.getJid());
				final GroupInfo groupInfo = ClientSession.rootNode.getNetwork().getCachedGroup(groupJid);
				// Sharing needs both the current user's info and the cached group; if either is
				// missing, message 22 shows the failure toast instead.
				if (userInfo == null || groupInfo == null) {
					handler.sendEmptyMessage(22);
					break;
				}
				// The ternary covers the whole concatenation: with no nickname the title is just
				// the username, otherwise it is nickname + invite text + group name.
				final String title = TextUtils.isEmpty(userInfo.nickname) ? ClientSession.rootNode.currentUser.userBuilder.getUsername()
						: userInfo.nickname + "邀请你加入群聊:"
						+ (TextUtils.isEmpty(groupInfo.name) ? "" : groupInfo.name);

				String groupImg = groupInfo.detail.getGroup().getBigAvatar();
				try {
					final String imageUrl = groupImg;
					// Each query value is URL-encoded as UTF-8 and then passed through
					// EscapeUnescape.escape. The image falls back from big avatar to small avatar
					// to an empty string.
					final String realUrl = shareUrl + "groupJid=" + EscapeUnescape.escape(URLEncoder.encode(groupJid, "utf-8")) + "&" + "groupName=" + EscapeUnescape.escape(URLEncoder.encode(groupInfo.detail.getGroup().getName(), "utf-8")) + "&" + "groupImg=" + EscapeUnescape.escape(URLEncoder.encode(TextUtils.isEmpty(groupInfo.detail.getGroup().getBigAvatar()) ? (TextUtils.isEmpty(groupInfo.detail.getGroup().getSmallAvatar()) ? "" : groupInfo.detail.getGroup().getSmallAvatar()) : groupInfo.detail.getGroup().getBigAvatar(), "utf-8")) + "&clientPackageName=" + getPackageName();
					Logger2.logError("realUrl" + realUrl);
					final Dialog shareDialog = new Dialog(GroupDetailAct.this,
							ResourceIds.StyleRes.loadingDialog);
					shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					shareDialog.setContentView(ResourceIds.LayoutRes.dialog_group_share);
					// Makes the sheet full width, sized to its content and pinned to the bottom of
					// the screen.
					final Window window = shareDialog.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					window.setAttributes(lp);
					window.setGravity(Gravity.BOTTOM);
					shareDialog.setCancelable(true);

					shareDialog.setCanceledOnTouchOutside(true);

					shareDialog.findViewById(ResourceIds.IdRes.shareSendFriend).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							GroupDetailAct.this.startActivity(new Intent(GroupDetailAct.this, SelectPersonAct.class).putExtra("shareMsgType", 2).putExtra("shareGroupJid", groupJid).putExtra("shareGroupName", groupInfo.detail.getGroup().getName()).putExtra("shareGroupImg", groupInfo.detail.getGroup().getBigAvatar()));
							shareDialog.dismiss();
						}
					});
					shareDialog.findViewById(ResourceIds.IdRes.shareWX).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The two buttons differ only in the integer target passed to
							// logCustomEvent (0 here, 1 below); both pass the same link, title and
							// image.
							AnalyticsFacade.getInstance().logCustomEvent(GroupDetailAct.this, 0, realUrl, appName, title, imageUrl);
							shareDialog.dismiss();
						}
					});
					shareDialog.findViewById(ResourceIds.IdRes.shareWXG).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AnalyticsFacade.getInstance().logCustomEvent(GroupDetailAct.this, 1, realUrl, appName, title, imageUrl);
							shareDialog.dismiss();
						}
					});
					shareDialog.findViewById(ResourceIds.IdRes.shareQQ).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AnalyticsFacade.getInstance().logActivityEvent(GroupDetailAct.this, appName, title, realUrl, imageUrl, getResources().getString(ResourceIds.StringRes.app_name));
							shareDialog.dismiss();
						}
					});
					shareDialog.findViewById(ResourceIds.IdRes.shareSina).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							shareDialog.dismiss();
						}
					});
					shareDialog.findViewById(ResourceIds.IdRes.shareQrCode).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GroupDetailAct.this.startActivity(new Intent(GroupDetailAct.this, GroupQrAct.class).putExtra("groupJid", groupJid).putExtra("groupName", groupInfo.detail.getGroup().getName()).putExtra("groupImg", groupInfo.detail.getGroup().getBigAvatar()));
							shareDialog.dismiss();
						}
					});
					shareDialog.findViewById(ResourceIds.IdRes.shareClipBoard).setOnClickListener(new View.OnClickListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onClick(View v) {
							ToastAlone.showToast("群分享已经复制!");
							ClipboardManager cmb = (ClipboardManager) GroupDetailAct.this.getSystemService(Context.CLIPBOARD_SERVICE);
							// Copies the full share link built above.
							cmb.setText(realUrl + "");
							shareDialog.dismiss();
						}
					});

					shareDialog.findViewById(ResourceIds.IdRes.webOperateCancel).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							shareDialog.dismiss();
						}
					});
					shareDialog.show();
				} catch (Exception e) {
				}
				break;

			case 2000:
				ToastAlone.showToast("已成功分享给好友");
				break;
			case 2001:
				ToastAlone.showToast("分享失败");
				break;
			case 22:
				ToastAlone.showToast("获取群信息失败,暂无法分享!");
				break;
			}
		}
	};

}
