/*
 * Hosts the image picker: it opens on ImageBucketFragment, puts ImageGridFragment on the back
 * stack for a chosen bucket, and ends with RESULT_OK and a result intent, or with RESULT_CANCELED.
 * onCreate reads the launch options: chooseQrcode into a static field that the fragments and grid
 * items read directly, and photoNum, which is added to each grid fragment's arguments. The
 * ImageLoader singleton is initialised in onCreate and released in onDestroy.
 */
package com.dalsalix.messenger.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFragmentAct;

import unnamed.ResourceIds;

public class ImagePickActivity extends BaseFragmentAct {

	private TitleBarLayout titleBar;
	/**
	 * Static, so it holds the value set by the most recent onCreate of any instance.
	 */
	public static boolean chooseQrcode;
	public int photoNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.act_fragment_frame);
		titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titleBar.setRightText("取消");
		titleBar.setOnRightTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithCancel();
			}
		});
		chooseQrcode = getIntent().getBooleanExtra("choose_qrcode_image", false);
		photoNum = getIntent().getIntExtra("choose_photo_num", 0);
		ImageLoader.getInstance().init(this);
		// Only on first creation; after recreation the fragment manager restores the fragment
		// already shown.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(ResourceIds.IdRes.content, new ImageBucketFragment()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().release();
		super.onDestroy();
	}

	@Override
	public void setTitle(int titleId) {
		if(titleBar != null){
			titleBar.setTitle(titleId);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		if(titleBar != null){
			titleBar.setTitle(title);
		}
	}

	public void openGridFragment(Bundle data){
		Fragment fragment = new ImageGridFragment();
		// The limit is added to the caller's Bundle before it becomes the fragment's arguments.
		data.putInt("choose_photo_num", photoNum);
		fragment.setArguments(data);
		getSupportFragmentManager().beginTransaction()
			.replace(ResourceIds.IdRes.content, fragment)
			.addToBackStack(null)
			.commit();
	}
	
	public void finishWithCancel(){
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	public void finishWithResult(Intent result){
		setResult(Activity.RESULT_OK, result);
		finish();
	}
	
	@Override
	public void onBackPressed(){
		FragmentManager fm = getSupportFragmentManager();
		// Back first returns from the grid to the bucket list; with an empty back stack it
		// finishes without calling setResult.
		if(fm.getBackStackEntryCount() > 0){
			fm.popBackStack();
		} else {
			finish();
		}
	}
}
