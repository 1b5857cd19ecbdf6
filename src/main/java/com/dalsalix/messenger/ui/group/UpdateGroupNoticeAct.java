/*
 * Edits an existing group notice passed in under the notice extra. Pressing back asks for
 * confirmation when the trimmed fields differ from the notice. Submitting validates the fields,
 * shows a loading dialog and runs NoteSaveTask on a new thread with an edited copy. The task
 * reports through the handler: code 4 shows a failure toast, and code 3 returns the saved notice
 * as the result and closes the screen.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.DialogHelper;
import unnamed.NoteSaveTask;
import unnamed.Notice;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.ResourceIds.StringRes;

public class UpdateGroupNoticeAct extends BaseAct implements OnClickListener {
	private TitleBarLayout titleBar;
	
	private Notice notice;
	
	private EditText titleEdit;
	
	private EditText contentEdit;
	
	private Dialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.act_group_noticecreate);
		titleBar = (TitleBarLayout) findViewById(IdRes.titlebar_layout);
		titleBar.setOnBackClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimmed text is compared, so edits that only add surrounding whitespace close
				// the screen without the dialog. With no notice, the screen closes at once.
				if (notice != null) {
					String title = titleEdit.getText().toString().trim();
					String content = contentEdit.getText().toString().trim();
					if (!notice.title.equals(title) || !notice.content.equals(content)) {
						DialogHelper.showSimpleDialog(UpdateGroupNoticeAct.this,
				    			"确定要放弃修改公告?", "", 
				    			new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								});
						return;
					}
				}
				finish();
			}
		});
		
		initViews();
	}

	private void initViews() {
		titleEdit = (EditText) findViewById(IdRes.et_notice_title);
		contentEdit = (EditText) findViewById(IdRes.et_notice_content);
		Button btn = (Button) findViewById(IdRes.btn_create_notice);
		btn.setEnabled(true);
		btn.setText(getString(StringRes.btn_groupnotice_update));
		btn.setOnClickListener(this);
		notice = (Notice) getIntent().getSerializableExtra("notice");
		if (notice != null) {
			titleEdit.setText(notice.title);
			contentEdit.setText(notice.content);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == IdRes.btn_create_notice) {
			submitNotice();
		}
	}
	
	/**
	 * Created with the activity on the main thread, so results posted from the worker thread are
	 * handled there. Each message first dismisses the loading dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			switch (msg.what) {
			case 4:
				String strError = "修改失败";
				// Any non-empty text carried in the message is appended to the failure toast after
				// a colon.
				if (msg.obj != null && !TextUtils.isEmpty(msg.obj.toString())) {
					strError = strError + ":"
							+ msg.obj.toString();
				}
				ToastAlone.showToast(getApplicationContext(), strError);
				break;
			case 3:
				ToastAlone.showToast(getApplicationContext(), "修改成功");
				Intent data = null;
				// The result carries the saved notice only when the message has one. Otherwise
				// RESULT_OK is sent with no data.
				if (msg.obj != null) {
					Notice n = (Notice) msg.obj;
					data = new Intent();
					data.putExtra("notice", n);
				}
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from staying attached after the activity is
		// gone.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		super.onDestroy();
	}
	
	private void submitNotice() {
		String title = titleEdit.getText().toString().trim();
		if (TextUtils.isEmpty(title)) {
			ToastAlone.showToast(getApplicationContext(), "请编辑公告标题");
			return;
		}
		String content = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			ToastAlone.showToast(getApplicationContext(), "请编辑公告正文");
			return;
		}
		
		// Without a passed-in notice, submitting does nothing. Unchanged text is rejected with a
		// toast.
		if (notice != null) {
			if (title.equals(notice.title) && content.equals(notice.content)) {
				ToastAlone.showToast(getApplicationContext(), "请修改群公告");
				return;
			}
		} else {
			return;
		}
		
		if (loadingDialog == null) {
			loadingDialog = DialogHelper.createLoadingDialog(this,
					getString(StringRes.loading));
		}
		loadingDialog.show();
		// Times out the loading dialog after 30 seconds. This message code matches no case, so it
		// only triggers the dismissal at the top of handleMessage.
		handler.sendEmptyMessageDelayed(30000, 30000L);
		// The save works on a copy, so the original notice stays unchanged for the back-press
		// comparison if saving fails.
		Notice newNotice = notice.copy();
		newNotice.title = title;
		newNotice.content = content;
		new Thread(new NoteSaveTask(handler, newNotice)).start();
	}
}
