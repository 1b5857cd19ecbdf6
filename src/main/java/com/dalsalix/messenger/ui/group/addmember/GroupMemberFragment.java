/*
 * Lists the members of the group named by the "groupJID" argument so that the user can select
 * several of them. onActivityCreated builds the adapter on the shared jid sets, shows a loading
 * dialog, registers on the bus and starts a GroupMemberLoader thread. showGroupMembers keeps only
 * events for this group, drops the current user when the adapter is selectable, and hands the list
 * to the main-thread handler, which fills the adapter and closes the dialog. Taps on members who
 * are not already in the group toggle them in the shared set and report the jid to the host.
 */
package com.dalsalix.messenger.ui.group.addmember;

import android.app.Dialog;
import unnamed.ClientSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import com.dalsalix.messenger.ui.group.GroupMemberSelectAdapter;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.AppComponents;
import unnamed.ContactEntry;
import unnamed.DialogHelper;
import unnamed.EventBus;
import unnamed.GroupEvents;
import unnamed.GroupMemberLoader;
import unnamed.Refreshable;
import unnamed.ResourceIds.ColorRes;
import unnamed.ResourceIds.StringRes;
import unnamed.Subscribe;

public class GroupMemberFragment extends BaseListFragment implements Refreshable {
    private GroupMemberSelectAdapter memberAdapter;
    protected String groupJid;
    private Dialog loadingDialog;
    /**
     * The handler code for "member list ready", kept apart from the 30000 code that only closes
     * the dialog.
     */
    private final int msgLoadDone = 1000;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setBackgroundResource(ColorRes.color_ContentBackground);
        getListView().setDividerHeight(0);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        memberAdapter = new GroupMemberSelectAdapter(getActivity(), true);
        setListAdapter(memberAdapter);
        memberAdapter.setExistingJids(getExistingJids());
        memberAdapter.setSelectedJids(getSelectedJids());
        // Arguments must be set and carry "groupJID". Without arguments, getArguments() returns
        // null and this line throws.
        groupJid = getArguments().getString("groupJID");
        // The dialog is created and shown once per fragment instance, so a later onActivityCreated
        // on the same instance does not show it again.
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.createLoadingDialog(getActivity(), getResources().getString(StringRes.loading));
            loadingDialog.show();
        }
        // The loader runs off the main thread and replies through a GroupMembersEvent, which
        // showGroupMembers receives: registered before it starts (onStart's register is then a
        // no-op), or a quick reply is lost.
        EventBus.getSessionHandle().register(this);
        new Thread(new GroupMemberLoader(groupJid)).start();
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position goes straight to getItemAtPosition, and ContactEntry.name is
                // used as the jid. Existing members ignore taps.
                String jid = ((ContactEntry) parent.getItemAtPosition(position)).name;
                if (!existingJids.contains(jid)) {
                    toggleSelection(jid);

                }
            }
        });
    }

    @Subscribe
    public void showGroupMembers(GroupEvents.GroupMembersEvent event) {
        // Events for other groups are dropped. Matching calls equals on event.groupJid, so that
        // field must be non-null.
        if (event != null && event.groupJid.equals(groupJid)) {
            if (memberAdapter.isSelectable()) {
                // leave the current user out of the selectable members
                String mine = ClientSession.rootNode.currentUser.userBuilder.getJid();
                // Removes only the first entry whose name equals the current user's jid, changing
                // the event's list in place before it goes to the adapter.
                for (int i = 0; i < event.members.size(); i++) {
                    if (event.members.get(i).name.equals(mine)) {
                        event.members.remove(i);
                        break;
                    }
                }

            }
            // The adapter is filled and the dialog closed through the handler, on the main thread.
            handler.obtainMessage(msgLoadDone, event.members).sendToTarget();

        }
    }

    @Override
    public void refresh() {
        if (memberAdapter != null) {
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles the shared set, so the host's confirm count changes too. The listener then adds or
     * removes the matching avatar in the bar.
     */
    private void toggleSelection(String jid) {
        if (selectedJids.contains(jid)) {
            selectedJids.remove(jid);
        } else {
            selectedJids.add(jid);
        }
        memberAdapter.notifyDataSetChanged();

        if (listener != null) {
            listener.onText(jid);
        }
    }

    /**
     * Created in a field initializer, so it runs on the thread that created the fragment. This
     * lets the adapter be filled outside the loader thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgLoadDone:
                    memberAdapter.setMembers((ArrayList<ContactEntry>) msg.obj);
                    // Drops any pending 30000 message so it cannot act after the list has arrived.
                    handler.removeMessages(30000);
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // An empty result, including a group whose only member was the current user,
                    // shows a "no members yet" toast.
                    if (memberAdapter.getCount() == 0) {
                        ToastAlone.showToast(getActivity(), "暂无成员");
                    }
                    break;
                case 30000:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
