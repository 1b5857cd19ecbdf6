package com.dalsalix.messenger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.widget.RadioGroup;

import com.dalsalix.messenger.ui.BaseFragmentAct;
import com.dttpay.jiaofutong.R;

/**
 * The main window, opened after sign-in: the tab bar main_tab of activity_main (home,
 * conversations, apps, me) and the fragment of the checked tab above it.
 */
public abstract class IMEMainWindowController extends BaseFragmentAct implements RadioGroup.OnCheckedChangeListener {

    /**
     * The fragments made so far, by the id of their tab button.
     */
    private final SparseArray<Fragment> tabFragments = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RadioGroup tabBar = (RadioGroup) findViewById(R.id.main_tab);
        tabBar.setOnCheckedChangeListener(this);
        tabBar.check(R.id.main_tab_home);
    }

    /**
     * The fragment of a tab (main_tab_home, main_tab_conversation, main_tab_first,
     * main_tab_personal); null leaves the tab's page empty.
     */
    protected abstract Fragment createTabFragment(int tabId);

    /**
     * Shows the checked tab's fragment, making it the first time, and hides the others.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabFragments.size(); i++) {
            transaction.hide(tabFragments.valueAt(i));
        }
        Fragment fragment = tabFragments.get(checkedId);
        if (fragment != null) {
            transaction.show(fragment);
        } else {
            fragment = createTabFragment(checkedId);
            if (fragment != null) {
                tabFragments.put(checkedId, fragment);
                transaction.add(R.id.main_content, fragment);
            }
        }
        transaction.commit();
    }
}
