/*
 * Hosts an organisation browser in a single OrgFragment. It looks up the members of org "-1"
 * first. When there is exactly one, the fragment opens on that entry with groupName as orgId,
 * avatarUrl as title, "from" set to 2 and edit mode off; otherwise it starts from defaults. Both
 * back actions go to the fragment's goBack.
 */
package com.dalsalix.messenger.selectPerson;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFragmentAct;
import com.dalsalix.messenger.ui.group.addmember.OrgFragment;

import java.util.HashMap;
import java.util.List;

import unnamed.ChatDatabase;
import unnamed.GroupInfo2;
import unnamed.ResourceIds;

public class SelectOrgAct extends BaseFragmentAct {

    FragmentTransaction transaction;

    private TitleBarLayout titleBar;


    /**
     * Default title, replaced by the single entry's avatarUrl when the "-1" lookup returns exactly
     * one.
     */
    private String currentTitle = "组织机构";

    public boolean showBreadCrumb = false;
    /**
     * Keyed by the title current when each fragment was added. Here that is just the first
     * fragment.
     */
    public HashMap<String, OrgFragment> fragmentsByTitle = new HashMap<String, OrgFragment>();

    Boolean editMode = false;

    @Override
    @TargetApi(11)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutRes.act_orgnazition);

        titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        List<GroupInfo2> list = ChatDatabase.vCardDao.queryOrgMembers("-1");
        if (list != null) {
            if (list.size() == 1) {
                currentTitle = list.get(0).avatarUrl;
            }

        }


        showBreadCrumb = getIntent().getBooleanExtra("is_show_bread_crumb", false);
        if (showBreadCrumb) {
        }

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and adding another would stack a second fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new OrgFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("edit_mode", editMode);
            if (list != null) {
                if (list.size() == 1) {
                    bundle.putString("orgId", list.get(0).groupName);
                    bundle.putString("title", list.get(0).avatarUrl);
                    bundle.putInt("from", 2);
                    // The single-entry case overwrites the edit_mode value put earlier.
                    bundle.putBoolean("edit_mode", false);
                    currentTitle = list.get(0).avatarUrl;
                }
            }

            fragment.setArguments(bundle);

            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ResourceIds.IdRes.frameContainer, fragment, "orgnazition");
            // Only with the breadcrumb extra is the first fragment put on the back stack with a
            // breadcrumb title.
            if (showBreadCrumb) {
                transaction.setBreadCrumbTitle(currentTitle);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
            }
            fragmentsByTitle.put(currentTitle, (OrgFragment) fragment);
            // Allows the commit even after state has been saved.
            transaction.commitAllowingStateLoss();
        }
    }


    public void updateTitle(String title) {
        titleBar.setTitle(title);
    }

    @Override
    public boolean isTouchGestureEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never closes the screen from here. Leaving
        // it is up to OrgFragment.goBack, and without an OrgFragment back does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.frameContainer);
        if (fragment != null) {
            if (fragment instanceof OrgFragment) {
                ((OrgFragment) fragment).goBack();
            }
        }
        return;
    }


}
