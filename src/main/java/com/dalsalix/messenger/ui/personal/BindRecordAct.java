/*
 * Shows the user's recharge history in a list. onCreate builds the views, creates a
 * BalancePresenter with this activity as its listener and asks it for the list.
 * onRechargeListLoaded then replaces the adapter's items and toggles an empty-state image.
 */
package com.dalsalix.messenger.ui.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;

import java.util.List;

import unnamed.BalanceCallbacks;
import unnamed.BalancePresenter;
import unnamed.RechargeItem;

public class BindRecordAct extends BaseAct implements BalanceCallbacks.BalanceListener {

    private TitleBarLayout titleBar;

    private ImageView emptyIv;
    private ListView recordListView;
    private BindRecordAdapter adapter;

    private BalancePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bind_record);
        initViews();
        initPresenter();
        loadRecords();
    }

    private void initViews() {
        emptyIv = findViewById(R.id.iv_empty);
        recordListView = findViewById(R.id.listview_bind_record);
        // Created with null data; its items are filled in later by onRechargeListLoaded.
        adapter = new BindRecordAdapter(this, null);
        // titlebar
        titleBar = findViewById(R.id.titlebar_layout);
        titleBar.setTitle(R.string.banlance_bind_record);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recordListView.setAdapter(adapter);

    }

    private void initPresenter() {
        presenter = new BalancePresenter(this);
    }

    private void loadRecords() {
        presenter.loadList();
    }

    @Override
    public void onBalanceLoaded(double balance) {

    }

    @Override
    public void onRechargeListLoaded(List<RechargeItem> records) {
        // Clearing first makes each load replace the list rather than add to it.
        adapter.getItems().clear();
        adapter.getItems().addAll(records);
        adapter.notifyDataSetChanged();
        if (records == null || records.size() <= 0) {
            // An empty result shows the placeholder image, and a non-empty one hides it.
            // Visibility is only changed when it differs from the target.
            if (emptyIv != null && emptyIv.getVisibility() != View.VISIBLE) {
                emptyIv.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyIv != null && emptyIv.getVisibility() != View.GONE) {
                emptyIv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBalanceChanged(double newBalance) {

    }

    @Override
    protected void onDestroy() {
        presenter.dispose();
        super.onDestroy();
    }
}
