/*
 * Collects a child's ID card and name, sends them trimmed to FetchSchoolListTask on
 * ApplicationC.threadPool, and on success passes the returned UserProfile2 to ChildCheckInfoAct
 * with request code 0. The main-thread handler dismisses the loading dialog for every message,
 * including the 30-second one posted at submit, then opens the check screen on 200 or shows an
 * error on 201. When the check screen returns RESULT_OK, both inputs are cleared so another child
 * can be entered.
 */
package com.dalsalix.messenger.ui.childInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.DialogHelper;
import unnamed.FetchSchoolListTask;
import unnamed.UserProfile2;

public class IncreaseChildInfoAct extends BaseAct implements View.OnClickListener {

	private TitleBarLayout titleBar;
	
	private EditText idCardEdit;
	private EditText nameEdit;
	
	private Dialog loadingDialog;

	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(loadingDialog != null)
			{
				loadingDialog.dismiss();
			}
			
			switch (msg.what)
			{
				case 200:
					UserProfile2 tree = (UserProfile2) msg.obj;
					// A 200 reply without a profile only closes the loading dialog.
					if(tree != null)
					{
						startActivityForResult(new Intent(IncreaseChildInfoAct.this,ChildCheckInfoAct.class)
						.putExtra("child_check_info", tree), 0);
					}
					break;
				case 201:
					String errCode = (String)msg.obj;
					// Null or empty server text falls back to the generic network message.
					if (!TextUtils.isEmpty(errCode))
					{
						ToastAlone.showToast(IncreaseChildInfoAct.this, errCode);
					}
					else
					{
						ToastAlone.showToast(IncreaseChildInfoAct.this, "网络错误，请稍后重试");
					}
					break;
				default:
					break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_child_increase);
		titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
	}
	
	private void initViews()
	{
		idCardEdit = (EditText) findViewById(R.id.et_input_child_idcard);
		nameEdit = (EditText) findViewById(R.id.et_input_child_name);
		
		findViewById(R.id.btn_submit_add_child).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// The inputs are not checked here; empty fields go to the task as empty strings after
		// trim.
		if(v.getId() == R.id.btn_submit_add_child)
		{
			if(loadingDialog==null){
				loadingDialog = DialogHelper.createLoadingDialog(IncreaseChildInfoAct.this, getString(R.string.loading));
			}
			loadingDialog.show();
			handler.sendEmptyMessageDelayed(30000,30000); 
			// 请求所有学校的信息
			ApplicationC.threadPool.execute(new FetchSchoolListTask(
					handler,idCardEdit.getText().toString().trim(),
					nameEdit.getText().toString().trim()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// ChildCheckInfoAct sets RESULT_OK only on its add-other path; its other path opens the
		// child list and finishes without a result, so the fields are kept.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK)
		{
			idCardEdit.setText("");
			nameEdit.setText("");
		}
	}
	
}
