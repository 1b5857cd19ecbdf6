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
        for (int tabId : new int[]{R.id.main_tab_home, R.id.main_tab_conversation, R.id.main_tab_first, R.id.main_tab_personal}) {
            // Restored fragments are found by the tag onCheckedChanged gave them, the tab id as
            // text. Keeping them here stops a second copy of a tab's page from being added after
            // recreation.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(String.valueOf(tabId));
            if (restored != null) {
                tabFragments.put(tabId, restored);
            }
        }
        // The listener is set before the check, so the check below runs onCheckedChanged.
        tabBar.setOnCheckedChangeListener(this);
        // This shows the home page and hides every restored page of another tab.
        tabBar.check(R.id.main_tab_home);
    }

    /**
     * The fragment of a tab (main_tab_home, main_tab_conversation, main_tab_first,
     * main_tab_personal); null leaves the tab's page empty.
     */
    protected abstract Fragment createTabFragment(int tabId);

    /**
     * Shows the checked tab's fragment, making it the first time, and hides the others; as in a
     * pager, only the checked tab's fragment is told it is visible to the user.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A null from createTabFragment is not kept, so that tab is asked again on each check.
        if (tabFragments.get(checkedId) == null) {
            Fragment fragment = createTabFragment(checkedId);
            if (fragment != null) {
                tabFragments.put(checkedId, fragment);
                transaction.add(R.id.main_content, fragment, String.valueOf(checkedId));
            }
        }
        for (int i = 0; i < tabFragments.size(); i++) {
            if (tabFragments.keyAt(i) == checkedId) {
                transaction.show(tabFragments.valueAt(i));
            } else {
                transaction.hide(tabFragments.valueAt(i));
            }
        }
        transaction.commit();
        // The add and the show and hide take effect now rather than later from the queue, so the
        // pages are in place before the hints below are set.
        getSupportFragmentManager().executePendingTransactions();
        for (int i = 0; i < tabFragments.size(); i++) {
            tabFragments.valueAt(i).setUserVisibleHint(tabFragments.keyAt(i) == checkedId);
        }
    }
}
