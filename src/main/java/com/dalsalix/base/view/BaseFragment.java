/*
 * Gives fragments a template lifecycle: the view is inflated from getLayoutId, then initViews,
 * initData, restoreState and initListeners run in that order once the view exists. When
 * isEventBusEnabled returns true, the fragment is registered with EventBus in onStart and
 * unregistered in onStop.
 */
package com.dalsalix.base.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unnamed.EventBus;

public abstract class BaseFragment extends Fragment{


	/**
	 * 创建view，代替onCreateView函数
	 * @deprecated 子类不允许使用该函数
	 */
	@Deprecated
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		int layoutId = getLayoutId(); 
		if(layoutId != 0) {
			return inflater.inflate(layoutId, null);
		}
		// When getLayoutId returns 0, this falls back to the default Fragment onCreateView, so a
		// subclass that wants a view must override either method.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * 获取布局id，如果子类要实现给view填充布局的逻辑，则子类重载该函数。createView函数会根据该函数的结果填充view
	 * @return 一般返回R.layout.xxx，如果不填充布局，则返回0
	 */
	protected int getLayoutId() {
		return 0;
	};

	/**
	 * 事件绑定的总开关，为真时在onStart中注册、在onStop中注销事件总线
	 */
	protected boolean isEventBusEnabled() {
		return false;
	}


	/**
	 * 初始化controls
	 */
	protected void initViews(View v){}


	/**
	 * 初始化监听器
	 */
	protected void initListeners() {}

	/**
	 * 初始化数据
	 */
	protected void initData() {

	}

	/**
	 * 恢复保存的状态
	 */
	protected void restoreState(Bundle savedInstanceState){
		

	}
	
	/**
	 * 创建view 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initViews(view);
		initData();

		// Runs after initData, so state restored from the bundle can replace values initData set;
		// savedInstanceState is null on a first creation.
		restoreState(savedInstanceState);

		// Listeners are attached last, once views, data and restored state are in place.
		initListeners();

	}

	public void onStart() {
		registerEventBus();
		super.onStart();
	}

	public void onStop() {
		unregisterEventBus();
		super.onStop();
	}
	
	private void registerEventBus() {
        // isEventBusEnabled should return the same value in onStart and onStop, otherwise register
        // and unregister calls fall out of step.
        if(isEventBusEnabled()){
            EventBus.getInstance().register(this);
		}

	}
	
	private void unregisterEventBus() {
        if(isEventBusEnabled()){
            EventBus.getInstance().unregister(this);
		}
	}
}
