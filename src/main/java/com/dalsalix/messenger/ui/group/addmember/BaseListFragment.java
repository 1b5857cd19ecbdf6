/*
 * Base list fragment for the member pickers that holds the selection state they share with the
 * host activity. The host replaces the selected and existing jid sets through the setters, so both
 * sides work on the same objects. It registers with the session event bus only between onStart and
 * onStop, so subclass @Subscribe methods get events only while started.
 */
package com.dalsalix.messenger.ui.group.addmember;

import android.app.Activity;
import android.support.v4.app.ListFragment;

import java.util.HashSet;
import java.util.Set;

import unnamed.EventBus;
import unnamed.TextCallback;

public class BaseListFragment extends ListFragment {
    /**
     * Set only when the host activity implements TextCallback, and cleared in onDetach, so it is
     * null outside that window.
     */
    protected TextCallback listener;
    /**
     * Starts as this fragment's own empty set until setSelectedJids stores the host's reference in
     * its place.
     */
    protected Set<String> selectedJids = new HashSet<>();

    protected Set<String> existingJids = new HashSet<>();

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getSessionHandle().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getSessionHandle().unregister(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof TextCallback) {
            listener = (TextCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public void setSelectedJids(Set<String> jids) {
        selectedJids = jids;
    }

    public void setExistingJids(Set<String> jids) {
        existingJids = jids;
    }

    public Set<String> getExistingJids() {
        return existingJids;
    }

    public Set<String> getSelectedJids() {
        return selectedJids;
    }
}
