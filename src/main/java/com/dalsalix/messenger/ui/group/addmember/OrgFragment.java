/*
 * Browses an organization tree as a list, loading one org's sub-orgs and people at a time. In edit
 * mode the user ticks people into the selected jid set, which this fragment shares with its
 * OrgMemberAdapter. loadOrg records the org being opened and starts a ContactLoadTask on a new
 * thread. The subscribed event handlers act only on replies whose orgId matches currentOrg; they
 * turn the reply into list items and show them. Drilling down either stacks a new OrgFragment on a
 * host that shows bread crumbs, or reloads this fragment in place and keeps earlier orgs on
 * history. goBack undoes whichever of the two was used, and finishes the host when nothing is
 * left.
 */
package com.dalsalix.messenger.ui.group.addmember;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.dalsalix.messenger.selectPerson.SelectOrgAct;
import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.ui.contact.IdLabel;
import com.dalsalix.messenger.ui.contact.LabelItem;
import com.dalsalix.messenger.ui.contact.NameLabel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import unnamed.ClientSession;
import unnamed.ContactEvents;
import unnamed.ContactLoadTask;
import unnamed.GroupInfo2;
import unnamed.Refreshable;
import unnamed.ResourceIds;
import unnamed.Subscribe;

public class OrgFragment extends BaseListFragment implements Refreshable {
    private OrgMemberAdapter adapter;
    private boolean editMode;
    /**
     * Holds orgs left behind by in-place navigation, each with the items already loaded for it, so
     * goBack can show them again without a reload. Only loadOrg pushes onto it and only goBack
     * pops.
     */
    private Stack<Pair<NameLabel, List<LabelItem>>> history = new Stack<>();
    private Pair<NameLabel, List<LabelItem>> currentOrg = null;// 当前节点
    private Bundle arguments;
    /**
     * Comes from the "from" argument. The value 2 makes showOrg set the title on a SelectOrgAct;
     * any other value sets it on an OrgActivity.
     */
    private int fromType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        if (arguments != null) {
            editMode = arguments.getBoolean("edit_mode");
            fromType = arguments.getInt("from");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Multiple choice is used only in edit mode. showOrg clears these choices whenever the
        // displayed org changes.
        getListView().setChoiceMode(editMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        getListView().setBackgroundResource(ResourceIds.color.color_ContentBackground);
        getListView().setDividerHeight(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter gets the same selectedJids set that toggleSelection changes, so a redraw is
        // enough to show a new tick.
        adapter = new OrgMemberAdapter(getActivity(), editMode, selectedJids);
        setListAdapter(adapter);
        adapter.setExistingJids(getExistingJids());

        // With bread crumbs, each stacked fragment opens the org named in its own arguments.
        // Otherwise the arguments are ignored and the root org is loaded, because loadOrg(null)
        // falls back to id "-1".
        switch (fromType) {
            case 2:
                if ((getActivity() instanceof SelectOrgAct)
                        && ((SelectOrgAct) getActivity()).showBreadCrumb) {
                    loadOrg(arguments);
                } else {
                    loadOrg(null);
                }
                break;

            default:
                if ((getActivity() instanceof OrgActivity)
                        && ((OrgActivity) getActivity()).showBreadCrumb) {
                    loadOrg(arguments);
                } else {
                    loadOrg(null);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only an OrgActivity host shows the org's title (the member picker hosts this too).
        if ((currentOrg != null) && (currentOrg.first != null) && getActivity() instanceof OrgActivity) {
            ((OrgActivity )getActivity()).updateTitle(currentOrg.first.label);
        }
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        LabelItem item = adapter.getItemAt(position);

        // A sub-org row: its name holds the org id and its label holds the title, and both are
        // passed on to whichever fragment loads it.
        if (item instanceof NameLabel) {
            Bundle bundle = new Bundle();
            bundle.putString("orgId", ((NameLabel) item).name);
            bundle.putString("title", item.label);
            bundle.putBoolean("edit_mode", editMode);

            if ((getActivity() instanceof OrgActivity)
                    && ((OrgActivity) getActivity()).showBreadCrumb) {
                //隐藏当前view
                getView().setVisibility(View.GONE);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                OrgFragment fragment = new OrgFragment();
                fragment.setArguments(bundle);

                // add, not replace, keeps this hidden fragment alive under the new one. The
                // fragmentsByTitle entry, keyed by the row label, is also the bread-crumb title,
                // which is how goBack finds the fragment and makes it visible again.
                ft.add(ResourceIds.id.frameContainer, fragment);
                ft.setBreadCrumbTitle(item.label);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();

                ((OrgActivity) getActivity()).fragmentsByTitle.put(item.label, fragment);
            } else if ((getActivity() instanceof SelectOrgAct)
                    && ((SelectOrgAct) getActivity()).showBreadCrumb){//如果是从选择组织机构进来的，同样使用面包屑
                //隐藏当前view
                getView().setVisibility(View.GONE);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                OrgFragment fragment = new OrgFragment();
                fragment.setArguments(bundle);

                ft.add(ResourceIds.id.frameContainer, fragment);
                ft.setBreadCrumbTitle(item.label);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();

                ((SelectOrgAct) getActivity()).fragmentsByTitle.put(item.label, fragment);
            } else {
                // Without bread crumbs the same fragment reloads in place, and loadOrg first
                // pushes the current org onto history.
                openOrg(bundle);
            }
        } else if (item instanceof IdLabel) {
            // A person row. In edit mode and in the card picker it toggles the selection.
            // SelectOrgAct returns the jid with result code 2223 and closes. Any other host opens
            // the profile.
            if (editMode) {
                toggleSelection((IdLabel) item);
            } else if (getActivity() instanceof SelectVCardAct){//   用于选择联系人单独选择名片的时候，点击人直接分享名片，所以一个点击事件
                toggleSelection((IdLabel) item);
            } else if(getActivity() instanceof SelectOrgAct){//如果是点击了个对个，打开对应聊天界面
                Intent i = new Intent();
                i.putExtra("targetJid", ((IdLabel) item).key);
                getActivity().setResult(2223, i);
                getActivity().finish();
            }else {
                Intent intent = new Intent(getActivity(), ProfileAct.class);
                intent.putExtra("self_jid", ((IdLabel) item).key);
                startActivity(intent);
            }
        }
    }

    /**
     * Removes the jid if present and adds it otherwise, then redraws so the adapter shows the
     * shared set, then reports the jid through the listener.
     */
    protected void toggleSelection(IdLabel item) {
        String jid = item.key;
        if (selectedJids.contains(jid)) {
            selectedJids.remove(jid);
        } else {
            selectedJids.add(jid);
        }
        adapter.notifyDataSetChanged();
        notifySelection(jid);
    }

    protected void notifySelection(String jid) {
        listener.onText(jid);
    }

    /**
     * Reacts to an org result only for the org currently shown. On SUCCESS with a positive count,
     * the org is opened again: this clears the list, pushes currentOrg onto history and starts a
     * new load. A zero count, a timeout or an error only change the empty text.
     */
    @Subscribe
    public void onGotOrgList(ContactEvents.OrgResultEvent event) {
        String orgId = currentOrg.first.name;
        if (orgId.equals(event.orgId)) {
            switch (event.status) {
                case SUCCESS:
                    if (event.count>0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("orgId", orgId);
                        bundle.putString("title", currentOrg.first.label);
                        openOrg(bundle);
                    } else {
                        setEmptyText(getText(ResourceIds.string.loading_empty));
                    }
                    break;
                case TIMEOUT:
                    setEmptyText(getText(ResourceIds.string.tips_service_unavailable));
                    break;
                case ERROR:
                    setEmptyText(getText(ResourceIds.string.loading_failed));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Goes back one level. With history, the previous org is restored from its cached items, and
     * an entry with no items is skipped by recursing further back. With no history outside edit
     * mode, the bread-crumb back stack is used, as the next lines show.
     */
    public void goBack() {
        if (history.empty()) {
            if (!editMode) {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager.getBackStackEntryCount()>0) {
                    try {
                        // The entry second from the top names the hidden fragment under this one,
                        // which is made visible before the top is popped. For example, with 3
                        // entries the index is 1: the fragment titled by entry 1 is shown and the
                        // top is popped. With 1 entry the index is -1 and the host finishes, as it
                        // also does on any exception in the lookup.
                        int index = fragmentManager.getBackStackEntryCount()-2;
                        if(index <= -1) {
                            getActivity().finish();
                            return;
                        }
                        FragmentManager.BackStackEntry entry= fragmentManager.getBackStackEntryAt(index);
                        if(entry != null) {
                            if(getActivity() instanceof OrgActivity) {
                                ((OrgActivity) getActivity()).fragmentsByTitle.get(entry.getBreadCrumbTitle()).getView().setVisibility(View.VISIBLE);
                            } else if(getActivity() instanceof SelectOrgAct){
                                ((SelectOrgAct) getActivity()).fragmentsByTitle.get(entry.getBreadCrumbTitle()).getView().setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e){
                        getActivity().finish();
                        return;
                    }
                    fragmentManager.popBackStack();

                } else {
                    getActivity().finish();
                }
            } else if (getActivity() instanceof OrgActivity) {
                getActivity().finish();
            } else if(getActivity() instanceof SelectOrgAct){
                getActivity().finish();
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    getActivity().finish();
                }
            }
        } else {
            Pair<NameLabel, List<LabelItem>> o = history.pop();
            if ((o != null) && (o.second != null) && (o.second.size() > 0)) {
                showOrg(o);
            } else {
                goBack();
            }
        }
    }

    /**
     * Makes o the current org and binds its items. Choices are cleared so that checked positions
     * from the previous org do not stay on unrelated rows. The title is updated only outside edit
     * mode and outside the card picker, on the host chosen by fromType, and uses the generic org
     * title when the label is empty.
     */
    private void showOrg(Pair<NameLabel, List<LabelItem>> o) {
        currentOrg = o;
        getListView().clearChoices();
        adapter.setItems(currentOrg.second);
        if (adapter.getCount() == 0) {
            setEmptyText(getText(ResourceIds.string.loading_empty));
        } else {
            setEmptyText(null);
        }

        if (!editMode && !(getActivity() instanceof SelectVCardAct)) {
            NameLabel nameLabel = currentOrg.first;
            switch (fromType) {
                case 2:
                    if (TextUtils.isEmpty(nameLabel.label)) {
                        ((SelectOrgAct) getActivity()).updateTitle(getString(ResourceIds.string.title_orgnazition));
                    } else {
                        ((SelectOrgAct) getActivity()).updateTitle(nameLabel.label);
                    }
                    break;
                default:
                    if (TextUtils.isEmpty(nameLabel.label)) {
                        ((OrgActivity) getActivity()).updateTitle(getString(ResourceIds.string.title_orgnazition));
                    } else {
                        ((OrgActivity) getActivity()).updateTitle(nameLabel.label);
                    }
                    break;
            }
        }
    }

    public void openOrg(Bundle bundle) {
        adapter.setItems((List<LabelItem>) null);
        loadOrg(bundle);
    }

    /**
     * Pushes the current org onto history, then makes a fresh empty entry current before the load
     * starts, so replies for the old org no longer match. A null bundle or missing keys give id
     * "-1" and the generic org title; "-1" is the same id SelectRosterFragment queries for
     * top-level orgs.
     */
    public void loadOrg(Bundle bundle) {
        setEmptyText(getText(ResourceIds.string.loading));
        adapter.setItems((List<LabelItem>) null);
        if (currentOrg != null) {
            history.push(currentOrg);
        }

        String orgId = "-1";
        String orgName = getString(ResourceIds.string.title_orgnazition);
        if (bundle != null) {
            if (bundle.containsKey("orgId")) {
                orgId = bundle.getString("orgId");
            }
            if (bundle.containsKey("title")) {
                orgName = bundle.getString("title");
            }
        }

        NameLabel toLoad = new NameLabel(orgId);
        toLoad.label = orgName;
        currentOrg = new Pair<NameLabel, List<LabelItem>>(toLoad, new ArrayList<LabelItem>());

        // The load runs off the main thread, and the handlers in this class pick up replies by org
        // id.
        new Thread(new ContactLoadTask(toLoad)).start();
    }

    /**
     * Ignores null events and replies for any org other than the current one.
     */
    @Subscribe
    public void onLoadOrgListFinished(ContactEvents.OrgListEvent event) {
        List<LabelItem> result = new ArrayList<>();
        if (event == null || event.items == null) {
            return;
        }

        if (currentOrg.first.name.equals(event.orgId)) {
            for (GroupInfo2 g: event.items) {
                LabelItem item;
                // A memberCount of 0 marks a sub-org row, keyed by groupName. Any other count
                // marks a person, keyed by announcement. Both use avatarUrl as the label shown.
                boolean isGroup = (g.memberCount == 0);
                if (isGroup) {
                    item = new NameLabel(g.groupName);
                    item.label = g.avatarUrl;
                } else {
                    item = new IdLabel(g.announcement);//announcement用来存储jid
                    item.label = g.avatarUrl;
                }
                // In edit mode every sub-org is kept so the user can drill down. People are
                // dropped if they are the current user or appear in the host intent's
                // "except_list" extra.
                if (editMode) {
                    if(isGroup == true){//组都显示
                        result.add(item);
                    } else {
                        //获取除外联系人列表
                        HashSet<String> filter = (HashSet<String>) getActivity().getIntent().getSerializableExtra("except_list");
                        String jid = ((IdLabel)item).key;
                        String mJid = ClientSession.rootNode.currentUser.userBuilder.getJid();

                        if(filter != null){
                            //过滤掉指定加入
                            if(!filter.contains(jid.toString()) && !mJid.equals(jid) ) result.add(item);
                        } else {
                            //过滤掉自己
                            if(!mJid.equals(jid) ) result.add(item);
                        }
                    }
                } else {
                    result.add(item);
                }
            }
            // The list is refilled in place, so the list object inside currentOrg stays the one
            // that showOrg binds and that loadOrg later pushes onto history.
            if (!currentOrg.second.isEmpty()) {
                currentOrg.second.clear();
            }

            currentOrg.second.addAll(result);
            showOrg(currentOrg);
        }
    }

    /**
     * Redraws the rows, and does nothing before onActivityCreated has created the adapter.
     */
    @Override
    public void refresh() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


}
