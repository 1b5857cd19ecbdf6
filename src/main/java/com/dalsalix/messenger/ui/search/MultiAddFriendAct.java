/*
 * Entry screen for adding friends: it shows the signed-in user's account, derived from their jid
 * by ContactUtils, and routes taps on three rows. Only the account-add row opens a screen,
 * SearchForAllAct in search mode 3 with the FILTER_ALL filter and no preset keyword. The other two
 * rows only report to AnalyticsFacade.
 */
package com.dalsalix.messenger.ui.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;

import unnamed.AnalyticsFacade;
import unnamed.ClientSession;
import unnamed.ContactUtils;
import unnamed.MessageListPresenter;
import unnamed.ResourceIds;

public class MultiAddFriendAct extends BaseAct implements View.OnClickListener {

    private TitleBarLayout titleBar;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.act_multiadd);
        titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        // When the jid is empty or null, the account label keeps whatever text the layout gives
        // it.
        String account = ClientSession.rootNode.currentUser.userBuilder.getJid();
        if (!TextUtils.isEmpty(account)){
            ((TextView) findViewById(ResourceIds.IdRes.tv_my_account)).setText(ContactUtils.jidToAccount(account));
        }
        // Runs after setContentView, because the three rows must already exist to be found.
        setClickListeners();
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.IdRes.Relayout_account_add){
            // Mode 3 makes SearchForAllAct use AddFriendAdapter and search only on the keyboard
            // search action, not on each keystroke.
            SearchForAllAct.startWithKey(this, 3, MessageListPresenter.FILTER_ALL, null);
        } else if (id == ResourceIds.IdRes.Lilayout_account_my){
            AnalyticsFacade.getInstance().onStop(this);
        } else if (id == ResourceIds.IdRes.Relayout_scan_add){
            AnalyticsFacade.getInstance().onStart(this);
        }
    }

    private void setClickListeners() {
        findViewById(ResourceIds.IdRes.Relayout_account_add).setOnClickListener(this);
        findViewById(ResourceIds.IdRes.Lilayout_account_my).setOnClickListener(this);
        findViewById(ResourceIds.IdRes.Relayout_scan_add).setOnClickListener(this);
    }
}
