/*
 * A single-field text editor screen whose behaviour is chosen by the integer "goal" extra that the
 * static start methods put in the launching Intent. onCreate wires the title bar, then initViews
 * calls applyGoal to set the title, hint, length limits and target ids from the extras before
 * attaching a watcher that enables or disables the save controls. submit then acts per goal. It
 * either hands the text back to the caller as an activity result, starts a background task that
 * reports to messageHandler, or posts a TextPairBean on the session bus. For that last case, the
 * @Subscribe methods run the remark update and close the screen.
 */
package com.dalsalix.messenger.ui.group;
import unnamed.ChatDatabase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.MaxLengthFilter;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.DialogHelper;
import unnamed.ApiUrls;
import unnamed.ResourceIds;
import unnamed.GroupJoinTask;
import unnamed.GroupRenameTask;
import unnamed.Subscribe;
import unnamed.UserSyncService;
import unnamed.TextPair;
import unnamed.TextPairBean;
import unnamed.HttpUtils;
import unnamed.ClientSession;
import unnamed.AppState;
import unnamed.VCardEvents;
import unnamed.UserInfoCache;
import unnamed.UserInfo2;

public class EditTextContextAct extends BaseAct implements View.OnClickListener {
	/**
	 * Stays -1 until applyGoal reads the extra, which falls back to 1201 when absent; both the
	 * text watcher and submit branch on it.
	 */
	private int goal = -1;
	private EditText et_name;
	private String groupJid;
	/**
	 * Message codes for messageHandler, kept apart from the codes 0, 1, 3 and 4 that the same
	 * handler also handles.
	 */
	private final int saveNameOkWhat = 101;
	private final int saveEmailOkWhat = 102;
	private final int saveNameFailWhat = 301;
	private final int saveEmailFailWhat = 302;
	/**
	 * -1 means no limit: no input filter is installed, the counter stays hidden and the watcher
	 * skips the length check.
	 */
	private int maxLength = -1;
	/**
	 * Lower bound on the trimmed length, consulted by the watcher only when maxLength is positive.
	 */
	private int minLength = 0;
	private TitleBarLayout titleBar;
	private TextView tv_maxLength;
	private Dialog loadingDialog;
	/**
	 * Target user id for the remark (1207) and add-friend (1208) goals, taken from the "jid"
	 * extra.
	 */
	private String jid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.act_edit_contenttext);
		titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
		// The save action starts disabled and is enabled only once the text watcher sees
		// acceptable input.
		titleBar.setRightTextEnabled(false);
		titleBar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		titleBar.setOnRightTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submit();
			}
		});
		initViews();
	}

	/**
	 * Request code 0; submit answers with RESULT_OK and the text under "school_name".
	 */
	public static void startSchoolNameEdit(Activity ctx, String content) {

		Intent itent = new Intent(ctx, EditTextContextAct.class);
		itent.putExtra("goal", 1204);
		itent.putExtra("content", content);
		ctx.startActivityForResult(itent, 0);
	}

	/**
	 * Request code 1; submit answers with RESULT_OK and the text under "grade_name".
	 */
	public static void startClassNameEdit(Activity ctx, String content) {

		Intent itent = new Intent(ctx, EditTextContextAct.class);
		itent.putExtra("goal", 1203);
		itent.putExtra("content", content);
		ctx.startActivityForResult(itent, 1);
	}

	/**
	 * Started without a result; the group id is later handed to GroupRenameTask by submit.
	 */
	public static void startGroupNameEdit(Activity ctx, String content,
			String groupJID) {

		Intent itent = new Intent(ctx, EditTextContextAct.class);
		itent.putExtra("goal", 1201);
		itent.putExtra("content", content);
		itent.putExtra("groupJID", groupJID);
		ctx.startActivity(itent);
	}

	public static void startGroupMyNameEdit(Activity ctx, String content,
			String groupJID) {

		Intent itent = new Intent(ctx, EditTextContextAct.class);
		itent.putExtra("goal", 1202);
		itent.putExtra("content", content);
		itent.putExtra("groupJID", groupJID);
		ctx.startActivity(itent);
	}

	/**
	 * The "maxLenth" and "minLenth" keys must match the ones applyGoal reads, or the limits fall
	 * back to their field defaults.
	 */
	public static void startUserNameEdit(Activity ctx, String content,
			int maxLenth, int minLenth) {

		Intent itent = new Intent(ctx, EditTextContextAct.class);
		itent.putExtra("goal", 1205);
		itent.putExtra("content", content);
		itent.putExtra("maxLenth", maxLenth);
		itent.putExtra("minLenth", minLenth);
		ctx.startActivity(itent);
	}

	public static void startEmailEdit(Activity ctx, String content,
			int maxLenth, int minLenth) {

		Intent itent = new Intent(ctx, EditTextContextAct.class);
		itent.putExtra("goal", 1206);
		// Content is only added when non-empty, so the hasExtra check in applyGoal fails for blank
		// input and the default hint stays.
		if (!TextUtils.isEmpty(content)) {
			itent.putExtra("content", content);
		}
		itent.putExtra("maxLenth", maxLenth);
		itent.putExtra("minLenth", minLenth);
		ctx.startActivity(itent);
	}

	public static void startMarkNameEdit(Activity ctx, String jId,
			String content) {
		Intent itent = new Intent(ctx, EditTextContextAct.class);
		itent.putExtra("goal", 1207);
		itent.putExtra("jid", jId);
		if (!TextUtils.isEmpty(content)) {
			itent.putExtra("content", content);
		}
		// Remarks are fixed at 10 characters; request code 10.
		itent.putExtra("maxLenth", 10);
		ctx.startActivityForResult(itent, 10);
	}

	/**
	 * Request code 2004; submit replies with result code 2003, not RESULT_OK, carrying "jid" and
	 * "msg4send".
	 */
	public static void startAddFriendEdit(Activity ctx, String jId) {
		Intent itent = new Intent(ctx, EditTextContextAct.class);
		itent.putExtra("goal", 1208);
		itent.putExtra("jid", jId);
		ctx.startActivityForResult(itent, 2004);
	}

	private Button btn_submit;

	private void initViews() {
		et_name = (EditText) findViewById(ResourceIds.IdRes.et_name);
		btn_submit = (Button) findViewById(ResourceIds.IdRes.btn_sumit);
		tv_maxLength = (TextView) findViewById(ResourceIds.IdRes.tv_maxLength);
		btn_submit.setOnClickListener(this);
		// The dialog cannot be cancelled by the user; only messageHandler or setRemarkSuccess
		// dismiss it.
		loadingDialog = DialogHelper.createLoadingDialog(this,
				"正在加载...");
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		// Must run before the watcher is attached, since the watcher reads goal and maxLength.
		applyGoal();
		et_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Goal 1208 skips every check, leaving the send button enabled as applyGoal set
				// it.
				if (goal != 1208) {
					try {
						if (maxLength > 0) {
							String strLength = et_name.getText().toString();
							// Remaining characters are counted on the raw text, e.g. maxLength 10
							// and "abc" shows 7, clamped so it never goes below 0.
							int len = maxLength - strLength.length();
							len = len < 0 ? 0 : len;

							tv_maxLength.setText(len + "");

							// The counter turns red exactly when the displayed remainder reaches
							// zero.
							if (tv_maxLength.getText().toString().equals("0")) {
								tv_maxLength.setTextColor(Color.RED);
							} else {
								tv_maxLength.setTextColor(getResources()
										.getColor(
												ResourceIds.ColorRes.color_999999));
							}
						} else {
							if (tv_maxLength.getVisibility() != View.GONE) {
								tv_maxLength.setVisibility(View.GONE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Validity uses trimmed text, so whitespace-only input disables saving; e.g.
					// maxLength 10, minLength 2 and " a " gives length 1, below the minimum, so
					// both controls are disabled.
					if (!TextUtils.isEmpty(arg0.toString().trim())) {
						int len = arg0.toString().trim().length();

						// With no positive maxLength, any non-blank text enables saving regardless
						// of minLength.
						if (maxLength > 0 && (len > maxLength
								|| len < minLength)) {
							btn_submit.setEnabled(false);
							titleBar.setRightTextEnabled(false);
						} else {
							btn_submit.setEnabled(true);
							titleBar.setRightTextEnabled(true);
						}
					} else {
						btn_submit.setEnabled(false);
						titleBar.setRightTextEnabled(false);
					}
				}
			}
		});
	}

	private void applyGoal() {

		goal = getIntent().getIntExtra("goal", 1201);
		// The in-page button is hidden for every goal except 1208; the others save through the
		// title bar's right text.
		btn_submit.setVisibility(View.GONE);
		switch (goal) {
		case 1201:
			titleBar.setTitle(getString(ResourceIds.StringRes.title_groupname_update));
			et_name.setHint(getString(ResourceIds.StringRes.hint_edit_groupName));
			break;
		case 1202:
			titleBar.setTitle(getString(ResourceIds.StringRes.title_groupmyname_update));
			et_name.setHint(getString(ResourceIds.StringRes.hint_edit_groupMyName));
			break;
		case 1203:
			titleBar.setTitle(getString(ResourceIds.StringRes.title_className));
			et_name.setHint(getString(ResourceIds.StringRes.hint_edit_className));
			break;
		case 1204:
			titleBar.setTitle(getString(ResourceIds.StringRes.title_schoolName));
			et_name.setHint(getString(ResourceIds.StringRes.hint_edit_schoolName));
			break;
		case 1205:
			titleBar.setTitle(getString(ResourceIds.StringRes.title_UserName));
			et_name.setHint(getString(ResourceIds.StringRes.hint_edit_userName));
			break;
		case 1206:
			titleBar.setTitle(getString(ResourceIds.StringRes.title_Email));
			et_name.setHint(getString(ResourceIds.StringRes.hint_edit_userEmail));
			break;
		case 1207:
			titleBar.setTitle(getString(ResourceIds.StringRes.title_EditMarkName));
			et_name.setHint(getString(ResourceIds.StringRes.hint_edit_userMarkName));
			break;
		case 1208:
			btn_submit.setVisibility(View.VISIBLE);
			titleBar.hideRightTextButton();
			btn_submit.setEnabled(true);
			btn_submit
					.setText(getString(ResourceIds.StringRes.image_send));
			titleBar.setTitle(getString(ResourceIds.StringRes.title_AddFriend_ValidationMessage));
			et_name.setHint(getString(
					ResourceIds.StringRes.hint_edit_AddFriend_ValidationMessage, ""));
			break;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Existing content is shown only as a hint, not as editable text, so the field starts
			// empty and saving stays disabled until something is typed.
			if (intent.hasExtra("content")) {
				String content = intent.getStringExtra("content");
				if (!TextUtils.isEmpty(content))
					et_name.setHint(content);
			}
			// For 1208 the hint is rebuilt from the signed-in user's display name, replacing any
			// content hint; submit sends this hint when the field is left empty.
			if (goal == 1208) {
				String userName = UserInfoCache.getInstance().getDisplayName(
						ClientSession.rootNode.currentUser.userBuilder
								.getJid());
				if (!TextUtils.isEmpty(userName))
					et_name.setHint(getString(
							ResourceIds.StringRes.hint_edit_AddFriend_ValidationMessage, "我是"
									+ userName + "。"));
				else {
					et_name.setHint(getString(
							ResourceIds.StringRes.hint_edit_AddFriend_ValidationMessage, ""));
				}
			}
			if (intent.hasExtra("jid")) {
				jid = intent.getStringExtra("jid");
			}
			if (intent.hasExtra("maxLenth")) {
				maxLength = intent.getIntExtra("maxLenth", -1);
			}
			if (intent.hasExtra("minLenth")) {
				minLength = intent.getIntExtra("minLenth", -1);
			}
			if (intent.hasExtra("groupJID")) {
				groupJid = intent.getStringExtra("groupJID");
			}
			
			// MaxLengthFilter caps typed input, and the counter is preset to the full limit before
			// any typing.
			if(maxLength>0){
				et_name.setFilters(new InputFilter[]{new MaxLengthFilter(maxLength)});
				tv_maxLength.setVisibility(View.GONE);
				tv_maxLength.setText(String.valueOf(maxLength));
			}else{
				tv_maxLength.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs on a worker thread started by submit for goal 1205. It posts the session xsid, field
	 * "t-name" and the trimmed text to the set-user-info URL. An empty reply,
	 * HttpUtils.failMessage, a JSON reply with a non-null "error" or a parse exception all send
	 * saveNameFailWhat. Otherwise it sends saveNameOkWhat with the trimmed text as the message
	 * object.
	 */
	Runnable saveNameTask = new Runnable() {

		@Override
		public void run() {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("xsid",
					ClientSession.rootNode.currentUser.getStoredXsid());
			params.put("name", "t-name");
			params.put("value", et_name.getText().toString().trim());
			String data = HttpUtils.postForm(ApiUrls.getInstance()
					.getSetUserInfoUrl(), params);
			if (!TextUtils.isEmpty(data) && !HttpUtils.failMessage.equals(data)) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					if (!jsonObject.isNull("error")) { // error info
						messageHandler.sendEmptyMessage(saveNameFailWhat);
					} else {
						Message msg = new Message();
						msg.obj = et_name.getText().toString().trim();
						msg.what = saveNameOkWhat;
						messageHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					messageHandler.sendEmptyMessage(saveNameFailWhat);
				}
			} else {
				messageHandler.sendEmptyMessage(saveNameFailWhat);
			}
		}
	};
	/**
	 * Same request as saveNameTask but for field "t-email", sending the untrimmed text and
	 * reporting with the email codes.
	 */
	Runnable saveEmailTask = new Runnable() {

		@Override
		public void run() {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("xsid",
					ClientSession.rootNode.currentUser.getStoredXsid());
			params.put("name", "t-email");
			params.put("value", et_name.getText().toString());
			String data = HttpUtils.postForm(ApiUrls.getInstance()
					.getSetUserInfoUrl(), params);
			if (!TextUtils.isEmpty(data) && !HttpUtils.failMessage.equals(data)) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					if (!jsonObject.isNull("error")) { // error info
						messageHandler.sendEmptyMessage(saveEmailFailWhat);
					} else {
						Message msg = new Message();
						msg.obj = et_name.getText().toString();
						msg.what = saveEmailOkWhat;
						messageHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					messageHandler.sendEmptyMessage(saveEmailFailWhat);
				}
			} else {
				messageHandler.sendEmptyMessage(saveEmailFailWhat);
			}
		}
	};

	/**
	 * Every message first dismisses the loading dialog; success codes finish the screen, while
	 * failure codes only toast so the user can retry.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			switch (what) {
			case 0:// 群名称修改成功
				ToastAlone.showToast(getApplicationContext(), "修改群名称成功");
				finish();
				break;
			case 1:// 群名称修改失败
				ToastAlone.showToast(getApplicationContext(), "修改群名称失败");
				break;
			case 3:
				ToastAlone.showToast(getApplicationContext(), "修改我的群名片失败");
				break;
			case 4:
				ToastAlone.showToast(getApplicationContext(), "修改我的群名片成功");
				finish();
				break;
			// The saved value is written into the local user cache before the screen closes.
			case saveNameOkWhat:
				ToastAlone.showToast(EditTextContextAct.this, "保存姓名成功");
				String savenickname = (String) msg.obj;
				saveNickname(savenickname);
				finish();
				break;
			case saveEmailOkWhat:
				ToastAlone.showToast(EditTextContextAct.this, "保存邮箱成功");
				String saveEmail = (String) msg.obj;
				saveDisplayName(saveEmail);
				finish();
				break;
			case saveNameFailWhat:
				ToastAlone.showToast(EditTextContextAct.this, "保存姓名失败");
				break;
			case saveEmailFailWhat:
				ToastAlone.showToast(EditTextContextAct.this, "保存邮箱失败");
				break;
			}
		}
	};

	/**
	 * Reads the cached entry for the signed-in user and also requests an async refresh. If a
	 * cached entry exists, it sets its name, saves it through userDao and puts it back in
	 * userCache; with no cached entry, only the refresh happens.
	 */
	private void saveNickname(String nickname) {
		UserInfo2 ui = UserInfoCache.getInstance().getUserInfo(
				ClientSession.rootNode.currentUser.userBuilder.getJid());
		UserInfoCache.getInstance().fetchUserInfoAsync(
				ClientSession.rootNode.currentUser.userBuilder.getJid());
		if (ui != null) {
			ui.name = nickname;
			ChatDatabase.userDao.saveVCard(ui);
			UserInfoCache.getInstance().userCache.put(ui.jid, ui);
		}
	}

	/**
	 * Same flow as saveNickname, but the given value goes into the email field.
	 */
	private void saveDisplayName(String nickname) {
		UserInfo2 ui = UserInfoCache.getInstance().getUserInfo(
				ClientSession.rootNode.currentUser.userBuilder.getJid());
		UserInfoCache.getInstance().fetchUserInfoAsync(
				ClientSession.rootNode.currentUser.userBuilder.getJid());
		if (ui != null) {
			ui.email = nickname;
			ChatDatabase.userDao.saveVCard(ui);
			UserInfoCache.getInstance().userCache.put(ui.jid, ui);
		}
	}

	/**
	 * Receives the TextPairBean posted by submit for goal 1207 and calls updateRemark(jid, remark)
	 * on a new thread rather than the posting thread.
	 */
	@Subscribe
	public void setUserRemarkName(final TextPairBean pair) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				new UserSyncService().updateRemark(pair.first, pair.second);
			}
		}).start();
	}

	/**
	 * Ends the 1207 flow by dismissing the loading dialog that submit showed, then finishing.
	 */
	@Subscribe
	public void setRemarkSuccess(TextPair pair) {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		finish();
	}

	@Subscribe
	public void ShowVCardEvent(VCardEvents.UserEvent event) {
		// Only events about the signed-in user's own jid refresh the greeting hint.
		if (event.user != null && ClientSession.rootNode.currentUser.userBuilder.getJid().equals(event.user.jid)) {
			showDefaultValidationHint(event.user);
		}
	}

	private void showDefaultValidationHint(UserInfo2 user) {
		if (user != null && user.name != null
				&& TextUtils.isEmpty(et_name.getText().toString().trim())) {
			et_name.setHint(getString(
					ResourceIds.StringRes.hint_edit_AddFriend_ValidationMessage,
					"我是" + user.name + "。"));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceIds.IdRes.btn_sumit) {
			submit();
		}
	}

	private void submit() {
		// The raw, untrimmed text is used. Goals 1201 to 1205 reject empty text, while 1206 and
		// 1207 submit whatever is in the field.
		final String name = et_name.getText().toString();
		switch (goal) {
		case 1201:
			if (!TextUtils.isEmpty(name)) {
				loadingDialog.show();
				new Thread(new GroupRenameTask(groupJid, name, messageHandler))
						.start();
			} else {
				ToastAlone.showToast(getApplicationContext(), "请填写群名称");
			}
			break;
		case 1202:
			if (!TextUtils.isEmpty(name)) {
				loadingDialog.show();
				new Thread(new GroupJoinTask(messageHandler, groupJid, name))
						.start();
			} else {
				ToastAlone.showToast(getApplicationContext(), "请填写群名片");
			}
			break;
		case 1203:
			if (!TextUtils.isEmpty(name)) {
				Intent data = new Intent();
				data.putExtra("grade_name", name);
				// The caller reads this in onActivityResult under request code 1, set by
				// startClassNameEdit.
				setResult(RESULT_OK, data);
				finish();
			} else {
				ToastAlone.showToast(this, "请输入班级名称");
			}
			break;
		case 1204:
			if (!TextUtils.isEmpty(name)) {

				Intent data = new Intent();
				data.putExtra("school_name", name);
				setResult(RESULT_OK, data);
				finish();
			} else {
				ToastAlone.showToast(this, "请输入学校名称");
			}
			break;
		case 1205:
			if (!TextUtils.isEmpty(name)) {
				loadingDialog.show();
				new Thread(saveNameTask).start();
			} else {
				ToastAlone.showToast(this, "名字输入有误");
			}
			break;
		case 1206:
			loadingDialog.show();
			new Thread(saveEmailTask).start();
			break;
		case 1207:
			loadingDialog.show();
			String markName = et_name.getText().toString();
			TextPairBean pair = new TextPairBean();
			pair.first = jid;
			pair.second = markName;
			// No thread starts here; setUserRemarkName picks the pair up from the session bus.
			AppState.getSessionHandle().post(pair);
			break;
		case 1208:
			// When the field is empty, the current hint (for example the greeting built from the
			// user's name) becomes the message sent.
			String msg4send = "";
			if (!TextUtils.isEmpty(et_name.getText().toString())) {
				msg4send = et_name.getText().toString().trim();
			} else {
				msg4send = et_name.getHint().toString().trim();
			}
			// 将信息回传
			Intent data = new Intent();
			data.putExtra("jid", jid);
			data.putExtra("msg4send", msg4send);
			// Callers must check result code 2003 rather than RESULT_OK.
			setResult(2003, data);
			finish();
			break;
		}
	}
}
