/*
 * Shows every contact from the session config, sorted with ContactComparator, in a
 * RosterSectionAdapter bound to the shared selected and existing jid sets. A tap on a contact who
 * is not an existing member toggles it in the set when multi-choice is on. It always reports the
 * jid to the host through the listener, which updates the avatar bar and confirm button. Results
 * from a picker started with request code 0 are toggled the same way.
 */
package com.dalsalix.messenger.ui.group.addmember;
import unnamed.ClientSession;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Collections;

import unnamed.AppComponents;
import unnamed.ContactComparator;
import unnamed.Refreshable;

public class GroupSearchRosterListFragment extends BaseListFragment implements Refreshable {
    private RosterSectionAdapter adapter;
    protected boolean multiChoice = false;
    /**
     * Orders the contact list before it is handed to the adapter.
     */
    private ContactComparator comparator = new ContactComparator();
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new RosterSectionAdapter(getActivity());
        try {
            // Sorts the session's contact list in place, so other users of that list see the new
            // order. If sorting throws, the trace is printed and the list is shown in its current
            // order.
            Collections.sort(ClientSession.rootNode.getConfig().contacts, comparator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.setContacts(ClientSession.rootNode.getConfig().contacts);
        adapter.setSelectedJids(getSelectedJids());
        adapter.setExistingJids(getExistingJids());
       
        setListAdapter(adapter);
        getListView().setDividerHeight(0);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views shift list positions. With one header, for example, tap position 3
                // maps to adapter index 2.
                int adjustCount = 0;
                int headerViewCount = getListView().getHeaderViewsCount();
                if (headerViewCount > 0) {
                    adjustCount = headerViewCount;
                }
                int section = position - adjustCount;


                String jid = adapter.getContactAt(section).userBuilder.getJid();
                if (!existingJids.contains(jid)) {
                    // In single-choice mode the set is left alone but the host is still told, so
                    // the host's avatar bar toggles on its own.
                    if (multiChoice) {
                        if (selectedJids.contains(jid)) {
                            selectedJids.remove(jid);
                        } else {
                            selectedJids.add(jid);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    notifySelectionChanged(jid);
                }
            }
        });
    }

    /**
     * Needs the list view and the adapter from onViewCreated, so it must be called after that.
     */
    protected void setMultiChoice(boolean multiSelect) {
        multiChoice = multiSelect;
        getListView().setChoiceMode(multiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        adapter.setCheckable(multiSelect);
    }

    protected void notifySelectionChanged(String jid) {
        // Assumes the host implements TextCallback. If it does not, listener is null and this
        // throws.
        listener.onText(jid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data from request 0 is handled. Unlike the tap path, this toggle
        // does not check existingJids.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            String jid = data.getStringExtra("jid");
            if (selectedJids.contains(jid)) {
                selectedJids.remove(jid);
            } else {
                selectedJids.add(jid);
            }
            adapter.notifyDataSetChanged();
            listener.onText(jid);
        }
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
