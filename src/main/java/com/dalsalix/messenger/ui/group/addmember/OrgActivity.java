/*
 * Hosts an OrgFragment in frameContainer for browsing an organisation tree. onCreate queries org
 * members under "-1". If exactly one comes back, its avatarUrl becomes the title and its groupName
 * the root fragment's "orgId". Back presses go to the current fragment's goBack, and 200 ms later
 * onResume is called on whatever OrgFragment is shown by then. With the bread-crumb extra, the
 * root fragment is added to the back stack under the title.
 */
package com.dalsalix.messenger.ui.group.addmember;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFragmentAct;

import java.util.HashMap;
import java.util.List;

import unnamed.ChatDatabase;
import unnamed.GroupInfo2;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;

public class OrgActivity extends BaseFragmentAct {
    private TitleBarLayout titleBar;
    /**
     * Fallback title, kept unless the query below returns exactly one entry.
     */
    private String title = "组织机构";
    FragmentTransaction fragmentTransaction;
    public boolean showBreadCrumb = false;
    /**
     * Only the root fragment is put here, keyed by its title, and only on first creation.
     */
    public HashMap<String, OrgFragment> fragmentsByTitle = new HashMap<>();

    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.act_orgnazition);
        titleBar = (TitleBarLayout) findViewById(IdRes.titlebar_layout);
        titleBar.setOnBackClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The title and root org id come from avatarUrl and groupName of the single row returned.
        List<GroupInfo2> list = ChatDatabase.vCardDao.queryOrgMembers("-1");
        if (list != null && list.size() == 1) {
            title = list.get(0).avatarUrl;
        }

        showBreadCrumb = getIntent().getBooleanExtra("is_show_bread_crumb", false);

        if (showBreadCrumb) {

        }
        // The root fragment is only added on first creation. After recreation the framework
        // restores it, and fragmentsByTitle starts empty.
        if (savedInstanceState == null) {
            OrgFragment orgFragment = new OrgFragment();
            Bundle b = new Bundle();
            // The root fragment always opens with edit mode off.
            b.putBoolean("edit_mode", false);
            if (list != null && list.size() == 1) {
                b.putString("orgId", list.get(0).groupName);
                b.putString("title", list.get(0).avatarUrl);
                title = list.get(0).avatarUrl;
            }

            orgFragment.setArguments(b);
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(IdRes.frameContainer, orgFragment, "orgnazition");
            // With bread crumbs on, the root add goes onto the back stack with the title as its
            // crumb and an open transition.
            if (showBreadCrumb) {
                fragmentTransaction.setBreadCrumbTitle(title);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
            }
            fragmentsByTitle.put(title, orgFragment);
            // commitAllowingStateLoss does not throw if the state has already been saved.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void updateTitle(String title) {
        titleBar.setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back alone never finishes this activity. Leaving
        // is up to the fragment's goBack.
        Fragment f = getSupportFragmentManager().findFragmentById(IdRes.frameContainer);
        if (f != null && f instanceof OrgFragment) {
            ((OrgFragment) f).goBack();
        }
        // The 200 ms delay looks the fragment up again, so onResume reaches whichever OrgFragment
        // goBack left in the container.
        titleBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment f = getSupportFragmentManager().findFragmentById(IdRes.frameContainer);
                if (f != null && f instanceof OrgFragment) {
                    ((OrgFragment) f).onResume();
                }
            }
        }, 200);

    }

    @Override
    public boolean isTouchGestureEnabled() {
        return true;
    }

}
