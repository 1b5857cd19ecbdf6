/*
 * Hosts a RoomListFrag in the content container with the group_type extra (default 0), and exposes
 * that type and the title bar as fields the fragment reads. The fragment is added only on a fresh
 * start, since after recreation the fragment manager restores it.
 */
package com.dalsalix.messenger.ui.group;

import android.os.Bundle;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFragmentAct;

import unnamed.ResourceIds;

public class RoomListAct extends BaseFragmentAct {
    public int groupType;

    protected TitleBarLayout titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupType = getIntent().getIntExtra("group_type",0);  // 标记班级群/群组/家长群
        setContentView(ResourceIds.layout.act_fragment_frame);
        titleBar = (TitleBarLayout) findViewById(ResourceIds.id.titlebar_layout);

        if (savedInstanceState == null) {
            RoomListFrag fragment = RoomListFrag.newInstance(groupType);
            getSupportFragmentManager().beginTransaction()
                    .replace(ResourceIds.id.content, fragment)
                    .commit();
        }
    }
}
