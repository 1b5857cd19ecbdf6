package com.dalsalix.messenger.ui.group.addmember;

import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the member lists that can be picked from: the jids picked so far, the jids already in
 * the group (shown, not pickable) and the jids that may not be unpicked.
 */
public abstract class SelectableMemberAdapter extends BaseAdapter {
    protected Set<String> selectedJids = new HashSet<>();
    protected Set<String> existingJids = new HashSet<>();
    /**
     * Null until a subclass sets it; unlike the other two sets it has no default.
     */
    protected Set<String> lockedJids;

    /**
     * Keeps the caller's set itself, so the page and the adapter see the same picks.
     */
    public void setSelectedJids(Set<String> jids) {
        selectedJids = jids;
    }

    public void setExistingJids(Set<String> jids) {
        // Also keeps the caller's set itself rather than a copy.
        existingJids = jids;
    }

    public Set<String> getSelectedMembers() {
        // This is the live set, so later picks show up in it.
        return selectedJids;
    }
}
