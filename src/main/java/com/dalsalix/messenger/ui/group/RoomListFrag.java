/*
 * Lists the user's groups from the session's network cache, filtered by type and sorted, and
 * handles taps either by opening the group chat or by opening that group's member list.
 * ShowGroupListEvent rebuilds the list on the main thread, both for each RefreshEvent and on every
 * onResume. The type in the arguments selects groups by category, then filterGroups filters again
 * by a type taken from the host activity. The host activity, RoomListAct or AddGroupMemberAct,
 * also decides the click behaviour and whether setUserVisibleHint sets the title.
 */
package com.dalsalix.messenger.ui.group;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup.Group;
import com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController;
import com.dalsalix.messenger.ui.group.addmember.AddGroupMemberAct;
import com.dalsalix.messenger.ui.group.addmember.BaseListFragment;
import com.dalsalix.messenger.ui.group.addmember.GroupMemberFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppContextHolder;
import unnamed.ClientSession;
import unnamed.GroupEvents;
import unnamed.GroupInfo;
import unnamed.LetterIndexUtils;
import unnamed.ResourceIds;
import unnamed.Subscribe;

public class RoomListFrag extends BaseListFragment {

    /**
     * Used only to post work to its thread; handleMessage adds no behaviour.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    private GroupListAdapter adapter;

    /**
     * Types 11, 12 and 13 are handled below; any other value keeps every non-deleted group in the
     * first filtering pass.
     */
    public static RoomListFrag newInstance(int type) {
        RoomListFrag frag = new RoomListFrag();
        // 标记班级群/群组/家长群; kept in the arguments so restored instances keep their type.
        Bundle args = new Bundle();
        args.putInt("groupType", type);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The handler field is created with the fragment on the main thread, so posting through it
     * runs the rebuild there, whatever thread delivered the event.
     */
    @Subscribe
    public void ShowGroupListEvent(GroupEvents.RefreshEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null cache shows the empty list state instead of building an adapter.
                if (ClientSession.rootNode.getNetwork().cache == null) { //没有群列表，显示背景
                    setListShown(true);
                    return;
                }

                ArrayList<GroupInfo> tempList = new ArrayList<GroupInfo>(); //转换为GroupInfo的list，准备for循环
                for (String fullJid : ClientSession.rootNode.getNetwork().cache.keySet()) {
                    GroupInfo group = ClientSession.rootNode.getNetwork().cache.get(fullJid);
                    // The sort letter is recomputed from the group name only for groups that
                    // already have one.
                    if (!TextUtils.isEmpty(group.firstLetter)) {//重新计算排序用的首字母
                        group.firstLetter= (String) LetterIndexUtils.buildLetterIndex(AppContextHolder.getInstance(), group.name, null,null).get(LetterIndexUtils.firstLetterKey);
                    }

                    Group mGroup = group.detail.getGroup();
                    // Groups flagged deleted are skipped before any type filtering.
                    if(mGroup.hasIsDeleted() && mGroup.getIsDeleted() ==1){ //群列表中，若群被主动解散，在群列表中不显示
                        continue; //不在list中添加
                    }

                    // Type 11 keeps every group, 12 keeps categories other than 2, and 13 keeps
                    // only category 2; a category-2 group therefore appears under 11 and 13 but
                    // not 12.
                    switch (getArguments().getInt("groupType")) {
                        case 11:
                            tempList.add(group);
                            break;
                        case 12:
                            if(mGroup.getCategory() != 2 ){
                                tempList.add(group);
                            }
                            break;
                        case 13:
                            if(mGroup.getCategory() == 2 ){
                                tempList.add(group);
                            }
                            break;
                        default:
                            tempList.add(group);
                            break;
                    }
                }
                // Sorting uses GroupInfo's natural ordering, and the sorted list is then reduced
                // to the protobuf groups handed to the adapter.
                Collections.sort(tempList);
                List<PIMEGroup.Group> list = new ArrayList<Group>();
                for (GroupInfo mGroupInfo : tempList) {
                    list.add(mGroupInfo.detail.getGroup());
                }

                adapter = new GroupListAdapter(getActivity());
                // The second filter type comes from the host: RoomListAct's own groupType, 12 for
                // AddGroupMemberAct, otherwise 0, which filterGroups turns into an empty list.
                int mGroupType= 0;
                if (getActivity() instanceof RoomListAct){ //群列表页面
                    mGroupType = ((RoomListAct)getActivity()).groupType;
                }else if(getActivity() instanceof AddGroupMemberAct){
                    mGroupType = 12;
                }
                List<PIMEGroup.Group> groups = filterGroups(list, mGroupType);
                // An empty result replaces the previous adapter with an empty one.
                if (groups != null) {
                    adapter.setGroups(groups);
                    setListAdapter(adapter);
                } else {
                    setListShown(true);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        GroupEvents.RefreshEvent refreshEvent = new GroupEvents.RefreshEvent();
        // Rebuilds on every resume without waiting for an event, so the list matches the cache as
        // it is when the screen returns.
        ShowGroupListEvent(refreshEvent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Forcing the visible hint here runs the title-bar setup in setUserVisibleHint once the
        // activity exists.
        setUserVisibleHint(true);
        getListView().setDivider(new ColorDrawable(getResources().getColor(ResourceIds.color.color_D0D0D8)));
        // A divider height of 0 hides the coloured divider set on the line above.
        getListView().setDividerHeight(0);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Group clicked = (Group) adapterView.getItemAtPosition(i);
                // Taps on items without a group JID are ignored.
                if (clicked != null && !TextUtils.isEmpty(clicked.getGroupJid())) {
                    if (getActivity() instanceof RoomListAct){ //群列表
                        getActivity().startActivity(new Intent(getActivity(), IMEConversationMUDetailController.class)
                                .putExtra("toJid", clicked.getGroupJid()));
                        // The room list closes once the chat has been opened.
                        getActivity().finish();
                    }else if(getActivity() instanceof AddGroupMemberAct){ //选择群成员
                        GroupMemberFragment groupMemberFragment =new GroupMemberFragment();
                        // The current selection and existing members are carried into the member
                        // picker, which replaces this fragment and is put on the back stack so
                        // that Back returns here.
                        groupMemberFragment.setSelectedJids(getSelectedJids());
                        groupMemberFragment.setExistingJids(getExistingJids());
                        Bundle bundle = new Bundle();
                        bundle.putString("groupJID", clicked.getGroupJid());
                        groupMemberFragment.setArguments(bundle);
                        getFragmentManager().beginTransaction()
                                .replace(ResourceIds.id.content,groupMemberFragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The title is set only when hosted by RoomListAct; types other than 11, 12 and 13
            // leave the title bar's existing title in place.
            if (getActivity() instanceof RoomListAct){ //群列表默认获取标题栏
                TitleBarLayout titleBar = ((RoomListAct) getActivity()).titleBar;
                switch (((RoomListAct) getActivity()).groupType) {
                case 11:
                    titleBar.setTitle("学习圈");
                    break;
                case 12:
                    titleBar.setTitle("群组");
                    break;
                case 13:
                    titleBar.setTitle("班级群");
                    break;
                }
                titleBar.setBackImage(ResourceIds.drawable.ic_title_back);
                if (getActivity() instanceof RoomListAct) {
                    titleBar.setOnBackClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    });
                }
            }
        }
    }

    /**
     按类型筛选群列表
     */
    List<Group> filterGroups(List<Group> list, int enumtype) {
        List<Group> groups = new ArrayList<Group>();
        // Type 11 keeps only groups whose name ends with the literal suffix 家长群, 12 and 13 keep
        // all, and any other type, such as 0, returns an empty list.
        switch (enumtype) {
            case 11:
                for (Group g : list) {
                    if (g.getName().endsWith("家长群"))
                        groups.add(g);
                }
                break;
            case 12:
            case 13:
                for (Group g : list)
                    groups.add(g);
                break;
        }
        return groups;
    }
}
