/*
 * Lets the user pick people from the roster, with a search entry, an alphabet side bar and links
 * to the organization tree and to two room lists. The selection mode comes from the
 * "isRosterEditMode" argument. Each link replaces the content container with a new fragment, hands
 * it this fragment's selected and existing jid sets, and adds the transaction to the back stack,
 * so back returns here.
 */
package com.dalsalix.messenger.ui.group.addmember;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.ui.group.RoomListFrag;
import com.dalsalix.messenger.ui.search.SearchForAllAct;
import com.dalsalix.messenger.views.DrawableCenterTextView;
import com.dalsalix.messenger.widget.SideBar;

import java.util.List;

import unnamed.ChatDatabase;
import unnamed.FinishCallback;
import unnamed.GroupInfo2;
import unnamed.ResourceIds;

public class SelectRosterFragment extends GroupSearchRosterListFragment
        implements FinishCallback, View.OnClickListener {

    /**
     * true is used only when no arguments are set. A Bundle that lacks the key reads as false.
     */
    private boolean rosterEditMode = true;

    private SideBar sideBar;
    private TextView alphabetHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            rosterEditMode = arg.getBoolean("isRosterEditMode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.layout.frag_select_contact_list, container, false);
        DrawableCenterTextView searchTextView = (DrawableCenterTextView)view.findViewById(ResourceIds.id.fake_search_text2);
        searchTextView.setHint("搜索");
        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the global search with a fade instead of the default activity transition.
                SearchForAllAct.startWithRequest(getActivity(), 1, 0);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        sideBar = (SideBar) view.findViewById(ResourceIds.id.sidrbar);
        alphabetHint = (TextView) view.findViewById(ResourceIds.id.tv_dialog_alphabet);
        sideBar.setTextView(alphabetHint);
        // Moves the list to the first roster row whose section code equals the touched letter's
        // character code. Nothing moves when the adapter is of another type or no row matches.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                ListAdapter listAdapter = getListAdapter();
                if (listAdapter instanceof RosterSectionAdapter) {
                    int position = ((RosterSectionAdapter)listAdapter).getPositionForSection((int) s.charAt(0));
                    if (position != -1) {
                        getListView().setSelection(position);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String c = AppGlobals.channel;
        TextView orgTextView = (TextView) view.findViewById(ResourceIds.id.tv_org);
        // The org link is shown only for a non-empty channel other than "parent" and "unknown".
        // Otherwise it stays hidden and gets no click listener.
        if (!TextUtils.isEmpty(c) && !c.equals("parent")
                && !c.equals("unknown")) {
            orgTextView.setVisibility(View.VISIBLE);
            orgTextView.setText(ResourceIds.string.add_participant_from_orgnazition);
            orgTextView.setOnClickListener(this);
        } else {
            orgTextView.setVisibility(View.GONE);
        }

        view.findViewById(ResourceIds.id.tv_group).setOnClickListener(this);

        view.findViewById(ResourceIds.id.tv_classgroup).setOnClickListener(this);
        ((TextView)view.findViewById(ResourceIds.id.tv_separator)).setText(ResourceIds.string.add_participant_roster);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Switches the list between multiple and single choice according to the value read in
        // onCreate.
        setMultiChoice(rosterEditMode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.id.tv_org) {
            // If the query for "-1" yields exactly one org, its id (groupName) and name
            // (avatarUrl) are passed on. OrgFragment reads them only when its host shows bread
            // crumbs, and otherwise starts from the root.
            List<GroupInfo2> rootGroups = ChatDatabase.vCardDao.queryOrgMembers("-1");

            OrgFragment orgFragment = new OrgFragment();
            orgFragment.setSelectedJids(getSelectedJids());
            orgFragment.setExistingJids(getExistingJids());
            Bundle bundle = new Bundle();
            if (rootGroups != null && rootGroups.size()==1) {
                bundle.putString("orgId", rootGroups.get(0).groupName);
                bundle.putString("title", rootGroups.get(0).avatarUrl);
            }
            // The org browser uses this fragment's current choice mode.
            bundle.putBoolean("edit_mode", multiChoice);
            orgFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(ResourceIds.id.content, orgFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                    .commit();
        } else if (id == ResourceIds.id.tv_group) {
            // Both room links open RoomListFrag and differ only in the value given to newInstance.
            RoomListFrag roomFrag = RoomListFrag.newInstance(12);
            roomFrag.setSelectedJids(getSelectedJids());
            roomFrag.setExistingJids(getExistingJids());
            getFragmentManager().beginTransaction().replace(ResourceIds.id.content, roomFrag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                    .commit();
        } else if(id == ResourceIds.id.tv_classgroup) {
            RoomListFrag roomFrag = RoomListFrag.newInstance(13);
            roomFrag.setSelectedJids(getSelectedJids());
            roomFrag.setExistingJids(getExistingJids());
            getFragmentManager().beginTransaction().replace(ResourceIds.id.content, roomFrag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Scrolls back to the top. When the first visible row is beyond 12, it first jumps to row 12,
     * so the smooth scroll covers at most 12 rows. Example: first visible 40, jump to 12, then
     * smooth-scroll 12 rows.
     */
    @Override
    public void onFinish() {
        ListView lv = getListView();
        if (lv != null) {
            if (lv.getFirstVisiblePosition() > 12) {
                lv.setSelection(12);
            }
            lv.smoothScrollToPosition(0);
        }
    }
}
