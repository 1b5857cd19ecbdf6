/*
 * Shows the name and ID card from the incoming profile, collects a school code and a class code
 * through two slide-up pick dialogs, and submits them on ApplicationC.threadPool. Both submit
 * buttons run VerifyStudentTask with the same fields and differ only in its boolean argument.
 * Replies come back to the main-thread handler, which closes the loading dialog before anything
 * else. On 200 the screen either returns RESULT_OK to its caller or opens ChildInfoListAct,
 * choosing by the Boolean in the reply; on 201 it shows the server text or a generic error.
 * schoolId and classId are the only state shared between the dialogs and the submit.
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
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.ClassChooseDialog;
import unnamed.DialogHelper;
import unnamed.FetchChildrenStatusTask;
import unnamed.SchoolChooseDialog;
import unnamed.UserProfile2;
import unnamed.VerifyStudentTask;

/**
 * Confirms a child's name and ID card, lets the user pick a school and class, then binds the
 * student; entered from IncreaseChildInfoAct with a UserProfile2 in "child_check_info".
 */
public class ChildCheckInfoAct extends BaseAct implements View.OnClickListener {

	private TitleBarLayout titleBar;
	
	private TextView nameView;
	private TextView idCardView;
	private TextView schoolView;
	private TextView classView;

	private Dialog loadingDialog;
	
	private UserProfile2 childInfo;
	
	/**
	 * Codes from the pick dialogs; each stays null until its dialog reports a confirmed pick, and
	 * is passed to VerifyStudentTask as it is.
	 */
	private String schoolId;
	private String classId;

	/**
	 * Created by the no-argument constructor during field setup, so it is bound to the main
	 * thread's looper and may touch views. Every message first dismisses the loading dialog,
	 * including the what=30000 message posted at submit, so that message caps the spinner at 30
	 * seconds; codes other than 200 and 201 do nothing more.
	 */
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
					// 提交成功后刷新孩子数目信息
					ApplicationC.threadPool.execute(new FetchChildrenStatusTask(handler));
					// msg.obj must be a non-null Boolean here, because the cast unboxes it.
					boolean isAddOther = (Boolean)msg.obj;
					ToastAlone.showToast(ChildCheckInfoAct.this, "添加孩子信息成功");
					
					// true finishes with RESULT_OK, which makes IncreaseChildInfoAct clear its
					// inputs for another child; false opens the list of bound children and closes
					// this screen.
					if (isAddOther)
					{
						setResult(Activity.RESULT_OK);
						finish();
					}
					else
					{
						startActivity(new Intent(ChildCheckInfoAct.this, ChildInfoListAct.class));
						finish();
					}
					break;
				case 201:
					String errCode = (String)msg.obj;
					// A null or empty text falls back to the generic network message.
					if (!TextUtils.isEmpty(errCode))
					{
						ToastAlone.showToast(ChildCheckInfoAct.this, errCode);
					}
					else
					{
						ToastAlone.showToast(ChildCheckInfoAct.this, "网络错误，请稍后重试");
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
		setContentView(R.layout.act_child_check);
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
		nameView = (TextView) findViewById(R.id.tv_child_check_name);
		idCardView = (TextView) findViewById(R.id.tv_child_check_idcard);
		
		schoolView = (TextView) findViewById(R.id.tv_child_check_school);
		classView = (TextView) findViewById(R.id.tv_child_check_class);
		
		findViewById(R.id.rl_choose_school).setOnClickListener(this);
		findViewById(R.id.rl_choose_class).setOnClickListener(this);
		findViewById(R.id.btn_commit_check_child).setOnClickListener(this);
		findViewById(R.id.btn_add_other_child).setOnClickListener(this);
		fillData();
	}

	private void fillData()
	{
		// The extra may be absent; childInfo then stays null and every button in onClick does
		// nothing.
		childInfo = (UserProfile2) this.getIntent().getSerializableExtra("child_check_info");
		if(null != childInfo)
		{
			nameView.setText(childInfo.getName());
			idCardView.setText(childInfo.getIdCard());
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.rl_choose_school)
		{
			// School choices come from the UserProfile2; schoolId stays null until the dialog
			// reports a confirmed pick (rit true).
			if(childInfo != null)
			{
				SchoolChooseDialog dialog = new SchoolChooseDialog(this, childInfo.getSchools(),
						R.style.DownToUpSlideDialog);
				dialog.setListener(new SchoolChooseDialog.SchoolChooseListener() {
					
					@Override
					public void onSelected(boolean rit, String schoolCode, String schoolName)
					{
						if(rit)
						{
							schoolView.setText(schoolName);
							schoolId = schoolCode;
						}
					}
				});
				dialog.show();
			}
		}
		else if(v.getId() == R.id.rl_choose_class)
		{
			if(childInfo != null)
			{
				// Class choices are the profile's whole class list, not narrowed by the chosen
				// school; a confirmed pick sets classId.
				ClassChooseDialog dialog = new ClassChooseDialog(this, childInfo.getClasses(),
						R.style.DownToUpSlideDialog);
				dialog.setListener(new ClassChooseDialog.ClassChooseListener() {
					
					@Override
					public void onSelected(boolean rit, String classCode, String className)
					{
						if(rit)
						{
							classView.setText(className);
							classId = classCode;
						}
					}
				});
				dialog.show();
			}
		}
		else if(v.getId() == R.id.btn_commit_check_child)
		{
			if (null != childInfo)
			{
				// The loading dialog is created once and reused by both submit buttons.
				if(loadingDialog==null){
					loadingDialog = DialogHelper.createLoadingDialog(ChildCheckInfoAct.this, getString(R.string.loading));
				}
				loadingDialog.show();
				handler.sendEmptyMessageDelayed(30000,30000);
				// 绑定学生
				ApplicationC.threadPool.execute(
						new VerifyStudentTask(handler,
								false, childInfo.getIdCard(),
								childInfo.getName(),
								schoolId, classId));
			}
		}
		else if (v.getId() == R.id.btn_add_other_child)
		{
			if (null != childInfo)
			{
				if(loadingDialog==null){
					loadingDialog = DialogHelper.createLoadingDialog(ChildCheckInfoAct.this, getString(R.string.loading));
				}
				loadingDialog.show();
				// Same as the commit branch except that VerifyStudentTask gets true as its second
				// argument.
				handler.sendEmptyMessageDelayed(30000,30000);
				// 绑定学生
				ApplicationC.threadPool.execute(
						new VerifyStudentTask(handler,
								true, childInfo.getIdCard(),
								childInfo.getName(),
								schoolId, classId));
			}
		}
	}

}
