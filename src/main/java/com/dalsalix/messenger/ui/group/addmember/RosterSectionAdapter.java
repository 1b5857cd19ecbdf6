/*
 * Lists roster contacts with optional checkboxes and section headers. Sections are keyed by the
 * character code of the first character of each contact's phone field. A row shows the catalog
 * header, with that field as its text, when it is the first row of its section, and shows a
 * divider line otherwise. getPositionForSection serves the side bar in SelectRosterFragment,
 * mapping a touched letter to the first matching row.
 */
package com.dalsalix.messenger.ui.group.addmember;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalsalix.messenger.ui.group.MemberViewHolder;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.ResourceIds;
import unnamed.UserSession2;

public class RosterSectionAdapter extends SelectableMemberAdapter implements SectionIndexer {

    private LayoutInflater inflater;
    private List<UserSession2> contacts = new ArrayList<>();
    private boolean checkable = false;
    private boolean showSections = true;

    public RosterSectionAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the given contacts into its own list, so later changes to the caller's list do not
     * affect the rows. A null or empty list leaves no rows.
     */
    public void setContacts(List<UserSession2> contacts) {
        this.contacts.clear();
        if ((contacts != null) && (contacts.size() > 0)) {
            this.contacts.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getContactAt(position);
    }

    public UserSession2 getContactAt(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MemberViewHolder holder;
        if (view == null) {
            view = inflater.inflate(ResourceIds.layout.item_simple_peerinfo, parent, false);
            holder = new MemberViewHolder();
            holder.peerInfo = (PeerInfoLayout) view.findViewById(ResourceIds.id.peerinfolayout);
            holder.checkBox = (CheckBox) view.findViewById(ResourceIds.id.checkbox);
            holder.catalogView = ((TextView) view.findViewById(ResourceIds.id.catalog));
            holder.lineView = view.findViewById(ResourceIds.id.view_line_sub);
            view.setTag(holder);
        } else {
            holder = (MemberViewHolder) view.getTag();
        }

        UserSession2 userSession2 = contacts.get(position);
        String jid = userSession2.userBuilder.getJid();


        if (showSections){
            // Example: with phone values "A", "A", "B", position 1 has section 65, and
            // getPositionForSection(65) returns 0, so that row draws the divider. Position 2 has
            // section 66, first found at 2, so it draws the header.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                holder.lineView.setVisibility(View.GONE);
                holder.catalogView.setVisibility(View.VISIBLE);
                holder.catalogView.setText(userSession2.phone+"");
            } else {
                holder.catalogView.setVisibility(View.GONE);
                holder.lineView.setVisibility(View.VISIBLE);
            }
        }else{
            holder.catalogView.setVisibility(View.GONE);
        }

        holder.peerInfo.setBareJID(jid, false);

        if (checkable) {
            if (holder.checkBox.getVisibility() != View.VISIBLE) {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            // Existing members are shown checked and selected whatever selectedJids holds.
            // existingJids may be null here, and a null set is treated as empty.
            if(existingJids != null && existingJids.contains(jid)){
                holder.checkBox.setSelected(true);
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setSelected(false);
                if(selectedJids.contains(jid)){
                    holder.checkBox.setChecked(true);
                }else{
                    holder.checkBox.setChecked(false);
                }
            }
        } else {
            if (holder.checkBox.getVisibility() != View.GONE) {
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        return view;
    }


    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Scans in order for the first contact whose upper-cased phone field starts with the character
     * whose code is section. It returns -1 when none does, including for an empty list. Example:
     * section 66 ('B') matches the first phone starting with "b" or "B".
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String phone = contacts.get(i).phone;
            if (phone != null && phone.length() > 0 && phone.toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the code of the first character. A null or empty phone throws, which is caught and
     * mapped to -1.
     */
    @Override
    public int getSectionForPosition(int position) {
        try {
            return contacts.get(position).phone.charAt(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }
}
