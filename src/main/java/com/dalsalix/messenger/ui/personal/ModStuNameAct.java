/*
 * Edits a child's nickname and submits it to the server. The child id, current name and role come
 * in as intent extras; the name fills the edit box and the role is sent back unchanged with the
 * new name. The title bar's right action checks the input on the UI thread, then runs submitTask
 * on the app thread pool. The task posts message 1 (success) or 2 (failure) to handler, which
 * shows the outcome and, on success, sends a broadcast and closes the screen.
 */
package com.dalsalix.messenger.ui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.BaseAct;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.DialogHelper;
import unnamed.HttpUtils;
import unnamed.ContactUtils;
import unnamed.ClientSession;

/**
 *   修改孩子昵称
 */
public class ModStuNameAct extends BaseAct {
	TitleBarLayout titleBar;
	private EditText nameEdit;
	private ImageView clearButton;

	/**
	 * Read once from the intent; submitName overwrites stuName with the cleaned input, which
	 * submitTask then reads on its worker thread.
	 */
	private String stuId;
	private String stuName, role;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_mod_name);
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
				submitName();
			}
		});
		nameEdit = (EditText) findViewById(R.id.parent_reg_stu_name_et);
		clearButton = (ImageView) findViewById(R.id.parent_reg_username_clear);
		stuId = getIntent().getStringExtra("stuId");
		stuName = getIntent().getStringExtra("stuName");
		role = getIntent().getStringExtra("stuRole");

		nameEdit.setText(stuName);
		// Puts the cursor after the existing name; this calls length() on the extra, so the
		// stuName extra must be present.
		nameEdit.setSelection(stuName.length());
		nameEdit.addTextChangedListener(textWatcher);
		nameEdit.setOnFocusChangeListener(focusListener);
		// The box starts filled, so the clear button starts visible; the watcher and focus
		// listener take over from here.
		clearButton.setVisibility(View.VISIBLE);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nameEdit.setText("");
			}
		});
	}
	private void submitName() {
		// Trimmed and sanitized before checking, so emptiness and length are judged on the text
		// that will actually be sent.
		stuName = nameEdit.getText().toString().trim();
		stuName= ContactUtils.sanitize(stuName);
		if (TextUtils.isEmpty(stuName)) {
			DialogHelper.showMessage(this, "", getString(R.string.child_name_please_input));
		} else if (stuName.length() > 20) {
			DialogHelper.showMessage(this, "", getString(R.string.child_name_limit_twenty));
		} else {
			ApplicationC.threadPool.execute(submitTask);
		}
	}
	/**
	 * Created on the main thread, so messages sent from the worker are handled on the UI thread,
	 * where dialogs and finish() can run.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					DialogHelper.showMessage(ModStuNameAct.this, "", getString(R.string.common_change_success));
					// A broadcast with this fixed action is sent before finishing, on success
					// only.
					Intent it = new Intent("com.dalsalix.xmpp.ManagerStuAct.ACTION");
					ApplicationC.appContext.sendBroadcast(it);
					finish();
					break;
				case 2:
					DialogHelper.showMessage(ModStuNameAct.this, "", getString(R.string.common_change_error));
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
				pamaMap.put("role", role);
				String userResult = HttpUtils.postForm(ApiUrls.getInstance().setSuInfoUrl(), pamaMap);
				// An empty reply or the HTTP helper's failure marker counts as failure without any
				// JSON parsing.
				if (TextUtils.isEmpty(userResult)|| HttpUtils.failMessage.equals(userResult)) {
					handler.sendEmptyMessage(2);
					return;
				}
				JSONObject rootObject = new JSONObject(userResult);
				// Only errorCode 0 is success; any other code is failure, and malformed JSON or a
				// missing key throws and also ends in message 2.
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
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}
		@Override
		public void afterTextChanged(Editable editable) {
			// The button shows only while the box holds at least one character.
			if (editable.toString().length() > 0)
				clearButton.setVisibility(View.VISIBLE);
			else
				clearButton.setVisibility(View.GONE);
		}
	};
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean b) {
			// Losing focus always hides the button; gaining focus shows it only when the box has
			// text.
			if (!b)
				clearButton.setVisibility(View.GONE);
			// 用户名编辑框获得焦点时显示清除按钮
			else if (b && nameEdit.getText().toString().length() > 0) {
				clearButton.setVisibility(View.VISIBLE);
			}
		}
	};
}
