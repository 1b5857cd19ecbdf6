/*
 * Lists the user's bound children and lets the title bar's right text start adding another. Every
 * onResume shows the loading dialog and fetches bound students on ApplicationC.threadPool, so the
 * list reloads whenever the screen returns to view. The add action asks FetchChildrenStatusTask
 * whether another child may be added. Both tasks reply to the main-thread handler, which copies a
 * loaded list into the adapter's own list, and turns the status reply into opening
 * IncreaseChildInfoAct or a toast.
 */
package com.dalsalix.messenger.ui.childInfo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.List;

import unnamed.DialogHelper;
import unnamed.FetchBoundStudentsTask;
import unnamed.FetchChildrenStatusTask;
import unnamed.StudentInfo;

public class ChildInfoListAct extends BaseAct
{

	private TitleBarLayout titleBar;
	
	private ListView listView;
	private ChildInfoAdapter adapter;
	
	/**
	 * Size of the last loaded list; 0 until a load succeeds, and used in the limit toast.
	 */
	private int childCount;
	
	private Dialog loadingDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_child_list);
		titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChildInfoListAct.this.finish();
			}
		});
		titleBar.setOnRightTextClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				addChild();
			}
		});
		initViews();
	}
	
	private void initViews()
	{
		listView = (ListView) findViewById(R.id.listview_child);
		
		adapter = new ChildInfoAdapter(this, null);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		loadChildren();
	}
	
	private void loadChildren()
	{
		if(loadingDialog==null){
			loadingDialog = DialogHelper.createLoadingDialog(ChildInfoListAct.this, getString(R.string.loading));
		}
		loadingDialog.show();
		// Its only effect, after 30 seconds, is dismissing the loading dialog, because the
		// handler's default case ignores code 30000.
		handler.sendEmptyMessageDelayed(30000,30000); 
		// 请求已绑定孩子的信息
		ApplicationC.threadPool.execute(new FetchBoundStudentsTask(handler));
	}
	
	/**
	 * No loading dialog is shown for this check, though the reply still dismisses one if it is up.
	 */
	private void addChild()
	{
		// 如果可以增加,跳转增加孩子页面，否则吐司
		ApplicationC.threadPool.execute(new FetchChildrenStatusTask(handler));
	}
	
	/**
	 * Package-private and bound to the main looper at construction; every message first dismisses
	 * the loading dialog.
	 */
	Handler handler = new Handler()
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
					// A null list leaves the rows and childCount unchanged. Otherwise the
					// adapter's own list is cleared and refilled in place, since the adapter keeps
					// that list object.
					List<StudentInfo> children = (List<StudentInfo>) msg.obj;
					if (children != null)
					{
						childCount = children.size();
						adapter.getChildren().clear();
						adapter.getChildren().addAll(children);
						adapter.notifyDataSetChanged();
					}
					break;
				case 201:
					ToastAlone.showToast(ChildInfoListAct.this, "获取孩子信息失败");
					break;
				case 300:
					// msg.obj must be a non-null Integer. Types 0 and 1 both open the add screen,
					// 2 shows the limit toast built from childCount (with 3 children loaded it
					// names 3), and any other value is ignored.
					int type = (Integer) msg.obj;
					switch (type)
					{
						case 0:
							startActivity(new Intent(ChildInfoListAct.this, IncreaseChildInfoAct.class));
							break;
						case 1:
							startActivity(new Intent(ChildInfoListAct.this, IncreaseChildInfoAct.class));
							break;
						case 2:
							ToastAlone.showToast(ChildInfoListAct.this, "最多绑定" + childCount + "个孩子");
							break;
						default:
							break;
					}
					break;
				case 301:
					ToastAlone.showToast(ChildInfoListAct.this, "新增孩子信息失败");
					break;
				default:
					break;
			}
		}
		
	};
	
}
