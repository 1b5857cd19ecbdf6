/*
 * Changes a child's family role, chosen as a preset from a slide-up dialog or typed as a custom
 * role. Intent extras give the child id, name and current role. showRole maps the role to the
 * daddy, mom or "other" label and shows the custom field for anything else. submitRole reads the
 * label, uses the custom text instead when "other" is chosen, checks it, and hands submitTask to
 * the thread pool. The task posts 1 or 2 to handler, which reports the outcome and, on success,
 * broadcasts and finishes.
 */
package com.dalsalix.messenger.ui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.BaseAct;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.RoleSelectDialog;
import unnamed.DialogHelper;
import unnamed.HttpUtils;
import unnamed.ClientSession;

/**
 *    修改孩子在家庭中的角色
 */
public class ModStuRoleAct extends BaseAct {

	private TextView roleText;
	private RelativeLayout roleLayout;
	private EditText otherRoleEdit;
	private RelativeLayout otherRoleLayout;
	/**
	 * Built once in onCreate; its listener treats an empty selected role as the choice "other".
	 */
	private RoleSelectDialog roleDialog;
	private TitleBarLayout titleBar;

	private String stuId;
	/**
	 * role holds the role from the intent until submitRole replaces it with the chosen one;
	 * stuName is sent back unchanged.
	 */
	private String stuName, role;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_mod_role);
		titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		titleBar.setOnRightTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitRole();
			}
		});
		roleText = (TextView) findViewById(R.id.reg_parent_role_v);
		roleLayout = (RelativeLayout) findViewById(R.id.reg_role_v);
		roleDialog = new RoleSelectDialog(this, R.style.DownToUpSlideDialog);
		roleDialog.setListener(new RoleSelectDialog.RoleSelectListener() {
			@Override
			public void onRoleSelected(String nRole) {
				// An empty selection sets the "other" label, shows the custom field and focuses
				// it; a preset hides the custom field and shows the preset.
				if (TextUtils.isEmpty(nRole)) {
					roleText.setText(getString(R.string.common_other));
					otherRoleLayout.setVisibility(View.VISIBLE);
					otherRoleEdit.requestFocus();
				} else {
					otherRoleLayout.setVisibility(View.GONE);
					roleText.setText(nRole);
				}
			}
		});
		roleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				roleDialog.show();
			}
		});
		// Assigned after the dialog listener is installed; the listener only runs on a later tap,
		// so these are set by then, but showRole must stay after these lines.
		otherRoleEdit = (EditText) findViewById(R.id.reg_parent_role_oth_v);
		otherRoleLayout = (RelativeLayout) findViewById(R.id.reg_role_oth_v);
		otherRoleLayout.setVisibility(View.GONE);
		stuId = getIntent().getStringExtra("stuId");
		stuName = getIntent().getStringExtra("stuName");
		role = getIntent().getStringExtra("stuRole");

		showRole();
	}
	private void showRole() {
		// A role equal to the localized daddy or mom string shows that label; anything else,
		// including a null extra, shows "other" with the raw role in the custom field.
		if (getString(R.string.common_daddy).equals(role)) {
			roleText.setText(getString(R.string.common_daddy));
		} else if (getString(R.string.common_mom).equals(role)) {
			roleText.setText(getString(R.string.common_mom));
		} else {
			roleText.setText(getString(R.string.common_other));
			otherRoleEdit.setText(role);
			// Moves the cursor to the end of the prefilled custom role.
			otherRoleEdit.setSelection(otherRoleEdit.getText().toString().length());
			otherRoleLayout.setVisibility(View.VISIBLE);
		}
	}
	private void submitRole() {
		role = roleText.getText().toString().trim();
		// When the label reads "other", the typed custom text is what gets submitted, not the
		// label.
		if (getString(R.string.common_other).equals(role)) {
			role = otherRoleEdit.getText().toString().trim();
		}

		if (TextUtils.isEmpty(role)) {
			DialogHelper.showMessageByResId(this, "", R.string.parent_role_please_input);
		} else if (role.length() > 10) {
			DialogHelper.showMessageByResId(this, "", R.string.parent_role_limit_ten);
		} else {
			ApplicationC.threadPool.execute(submitTask);
		}
	}
	/**
	 * Runs on the main thread: 1 shows success, broadcasts and closes the screen; 2 shows the
	 * error and stays open.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					DialogHelper.showMessage(ModStuRoleAct.this, "", getString(R.string.common_change_success));
					Intent it = new Intent("com.dalsalix.xmpp.ManagerStuAct.ACTION");
					ApplicationC.appContext.sendBroadcast(it);
					finish();
					break;
				case 2:
					DialogHelper.showMessage(ModStuRoleAct.this, "", getString(R.string.common_change_error));
					break;
			}
		}
	};

	// 提交家长信息
	Runnable submitTask = new Runnable() {
		@Override
		public void run() {
			try {
				Map<String, String> pamaMap = new HashMap<String, String>();
				pamaMap.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
				pamaMap.put("student_id", stuId);
				pamaMap.put("alias", stuName);
				// alias carries the name from the intent unchanged, so this request changes only
				// the role field.
				pamaMap.put("role", role);
				String userResult = HttpUtils.postForm(ApiUrls.getInstance().setSuInfoUrl(), pamaMap);
				if (TextUtils.isEmpty(userResult)|| HttpUtils.failMessage.equals(userResult)) {
					handler.sendEmptyMessage(2);
					return;
				}
				JSONObject rootObject = new JSONObject(userResult);
				// Only errorCode 0 is success; other codes, a missing key or bad JSON all end in
				// message 2.
				if (rootObject.getInt("errorCode") == 0) {
					handler.sendEmptyMessage(1);
					return;
				}
				handler.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};
}
