/*
 * Shows the user's balance and links to recharge binding and recharge history. A BalancePresenter
 * built with this activity as its listener is asked to load the balance on every resume and
 * reports it through onBalanceLoaded. The presenter is disposed in onDestroy.
 */
package com.dalsalix.messenger.ui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;

import java.util.List;

import unnamed.BalanceCallbacks;
import unnamed.BalancePresenter;
import unnamed.RechargeItem;

/**
 *      余额页面
 */
public class PersonalBalanceAct extends BaseAct implements BalanceCallbacks.BalanceListener{

	private TitleBarLayout titleBar;
	private TextView balanceText;

	private BalancePresenter presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_balance);
		titleBar=(TitleBarLayout) findViewById(R.id.titlebar_layout);
		titleBar.setTitle(R.string.banlance_title);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViews();
		initPresenter();
	}

	private void findViews() {
		balanceText=(TextView)findViewById(R.id.tv_balance_account);
	}

	private void initPresenter() {
		presenter = new BalancePresenter(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on each resume, so returning from the recharge screens asks for the balance
		// again.
		presenter.loadBalance();
	}

	@Override
	protected void onDestroy() {
		presenter.dispose();
		super.onDestroy();
	}


	//跳转到充值绑定页面
	public void bindRecharge(View view){
		// The View parameter gives this and bindRecord the signature the platform needs for an
		// onClick handler set in a layout.
		startActivity(new Intent(PersonalBalanceAct.this, BindRechargeAct.class));
	}

	//跳转到充值记录页面
	public void bindRecord(View view){
		Intent intent = new Intent(PersonalBalanceAct.this, BindRecordAct.class);
		startActivity(intent);
	}

	@Override
	public void onBalanceLoaded(double balance) {
		// Printed with String.valueOf, so a balance of 12.5 shows as "12.5" and 10 shows as
		// "10.0".
		balanceText.setText(String.valueOf(balance));
	}

	@Override
	public void onBalanceChanged(double number) {

	}

	@Override
	public void onRechargeListLoaded(List<RechargeItem> records) {

	}
}
