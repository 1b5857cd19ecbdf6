/*
 * Shows one bound child's details from a StudentInfo extra and offers two actions: unbinding the
 * child after a confirm dialog, and changing the user's relation to the child through a slide-up
 * picker. Each action shows the shared loading dialog, posts a 30-second message that only
 * dismisses it, and runs a task on ApplicationC.threadPool that replies to the main-thread
 * handler. The handler turns reply codes into toasts, a label update or closing the screen:
 * 200/201 report the unbind, 300/301 finish, 400/401 report the relation change.
 */
package com.dalsalix.messenger.ui.childInfo;

import android.app.Dialog;
import android.content.DialogInterface;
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
import com.dalsalix.messenger.utils.PreferencesManager;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.ChildInfo;
import unnamed.DialogHelper;
import unnamed.FetchChildrenStatusTask;
import unnamed.MessageDialog2;
import unnamed.RelationChooseDialog;
import unnamed.StudentInfo;
import unnamed.UnbindStudentTask;
import unnamed.UpdateRelationTask;

public class ChildDetailInfoAct extends BaseAct implements View.OnClickListener
{
	
	private TitleBarLayout titleBar;
	
	private TextView nameView;
	private TextView idCardView;
	private TextView schoolView;
	private TextView classView;
	private TextView relationView;
	
	/**
	 * Built on the first delete tap and kept for reuse.
	 */
	private Dialog deleteDialog;
	private Dialog loadingDialog;
	
	/**
	 * Set once in fillData; deleteChild and the relation callback both read its sid, so they rely
	 * on the extra having been present.
	 */
	private StudentInfo childInfo;

	/**
	 * Bound to the main looper; each message first dismisses the loading dialog, so the what=30000
	 * message from every request caps the spinner at 30 seconds.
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
					// 刷新孩子数目信息
					ApplicationC.threadPool.execute(new FetchChildrenStatusTask(handler));
					ToastAlone.showToast(ChildDetailInfoAct.this, "删除孩子信息成功");
					break;
				case 201:
					ToastAlone.showToast(ChildDetailInfoAct.this, "删除孩子信息失败");
					break;
				case 300:
					// Only on the "other" channel with a stored child count of exactly 0 does it
					// open IncreaseChildInfoAct; the default -1 means no count is stored and skips
					// it. The screen closes in both cases.
					if ("other".equals(ApplicationC.channelName)
							&& PreferencesManager.getInstance()
							.getInt("last_children_num", -1) == 0)
					{
						startActivity(new Intent(ChildDetailInfoAct.this, IncreaseChildInfoAct.class));
					}
					finish();
					break;
				case 301:
					finish();
					break;
				case 400:
					String relation = (String) msg.obj;
					// An empty relation keeps the old label, yet the success toast is still shown.
					if (!TextUtils.isEmpty(relation))
					{
						relationView.setText(relation);
					}
					ToastAlone.showToast(ChildDetailInfoAct.this, "与孩子关系更改成功");
					break;
				case 401:
					ToastAlone.showToast(ChildDetailInfoAct.this, "与孩子关系更改失败");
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
		setContentView(R.layout.act_child_detail);
		titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
		
		fillData();
	}

	private void initViews()
	{
		nameView = (TextView) findViewById(R.id.tv_child_detail_name);
		idCardView = (TextView) findViewById(R.id.tv_child_detail_idcard);
		schoolView = (TextView) findViewById(R.id.tv_child_detail_school);
		classView = (TextView) findViewById(R.id.tv_child_detail_class);
		relationView = (TextView) findViewById(R.id.tv_child_detail_relation);
		
		findViewById(R.id.btn_delete_child).setOnClickListener(this);
		findViewById(R.id.rl_child_relation).setOnClickListener(this);
	}
	
	private void fillData()
	{
		childInfo = (StudentInfo) getIntent().getSerializableExtra("child_detail_info");
		if (childInfo != null)
		{
			titleBar.setTitle(childInfo.getStudentName());
			nameView.setText(childInfo.getStudentName());
			String idCard = childInfo.getIdCard();
			// Only an 18-character ID is shortened: the first 14 characters are kept and "..."
			// appended, giving 17 characters. Any other length is shown in full; the ID must be
			// non-null, since length() is called on it.
			if (idCard.length() == 18)
			{
				idCard = idCard.substring(0, idCard.length() - 4) + "...";
			}
			idCardView.setText(idCard);
			schoolView.setText(childInfo.getSchoolName());
			classView.setText(childInfo.getClassName());
			String relation;
			// The stored int is matched against enum ordinals: FATHER's and MOTHER's ordinals map
			// to their labels, and any other value, unknown ones included, shows OTHER's label.
			if (childInfo.getRelation() == ChildInfo.Relation.FATHER.ordinal())
			{
				relation = ChildInfo.Relation.FATHER.getLabel();
			}
			else if (childInfo.getRelation() == ChildInfo.Relation.MOTHER.ordinal())
			{
				relation = ChildInfo.Relation.MOTHER.getLabel();
			}
			else
			{
				relation = ChildInfo.Relation.OTHER.getLabel();
			}
			relationView.setText(relation);
		}
	}
	
	private void showDeleteDialog()
	{
		if (deleteDialog == null)
		{
			MessageDialog2.Builder builder = new MessageDialog2.Builder(ChildDetailInfoAct.this);
			builder.setTitle("确认删除");
			builder.setMessage("删除后，将无法接受到相应的缴费通知，请谨慎操作");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The confirm dialog closes first; deleteChild then shows the loading dialog
					// and starts the unbind.
					dialog.dismiss();
					
					// 解绑孩子
					deleteChild();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			deleteDialog = builder.build();
		}
		
		deleteDialog.show();
	}
	
	private void deleteChild()
	{
		if(loadingDialog==null){
			loadingDialog = DialogHelper.createLoadingDialog(ChildDetailInfoAct.this, getString(R.string.loading));
		}
		loadingDialog.show();
		handler.sendEmptyMessageDelayed(30000,30000); 
		// 删除孩子
		ApplicationC.threadPool.execute(new UnbindStudentTask(handler, childInfo.getSid()));
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_delete_child)
		{
			showDeleteDialog();
		}
		else if (v.getId() == R.id.rl_child_relation)
		{
			RelationChooseDialog dialog = new RelationChooseDialog(ChildDetailInfoAct.this,
					R.style.DownToUpSlideDialog);
			dialog.setListener(new RelationChooseDialog.RelationChooseListener() {
				
				@Override
				public void onSelected(boolean rit, int relation, String sid)
				{
					// Only a confirmed pick sends a request; relation goes as its decimal string
					// (1 becomes "1"), together with the sid the dialog returned and this child's
					// sid.
					if (rit)
					{
						if(loadingDialog==null){
							loadingDialog = DialogHelper.createLoadingDialog(ChildDetailInfoAct.this, getString(R.string.loading));
						}
						loadingDialog.show();
						handler.sendEmptyMessageDelayed(30000,30000); 
						// 更改与学生关系
						ApplicationC.threadPool.execute(
								new UpdateRelationTask(handler,
										sid, childInfo.getSid(),
										String.valueOf(relation)));
					}
				}
			});
			dialog.show();
		}
	}

}
