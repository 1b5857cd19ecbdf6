/*
 * Backs a contact ListView with a list of user sessions. Callers assign that list directly to the
 * public contacts field and then refresh with notifyDataSetChanged. Each row is a peer info layout
 * bound to the contact's JID. Rows are grouped by the first character of the phone field: the
 * first row of a group shows that whole phone string as a header, and later rows show a divider
 * line instead. The section methods also let a side letter bar jump to a group, and tapping a row
 * opens the profile screen and sends message 0x10 to the supplied handler.
 */
package com.dalsalix.messenger.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.ui.group.MemberViewHolder;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.ResourceIds;
import unnamed.UserSession2;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * The owner replaces this list as a whole rather than editing it through the adapter. Every
     * adapter call reads the field afresh, so a newly assigned list shows after
     * notifyDataSetChanged.
     */
    public List<UserSession2> contacts = new ArrayList<>();
    private Context context;
    private final LayoutInflater inflater;
    private Handler handler;

    public ContactAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder = null;

        // The holder is built only when a new row is inflated and is stored in the row's tag, so
        // recycled rows reuse the header and line views already found.
        if (convertView == null) {
            holder = new MemberViewHolder();
            convertView = inflater.inflate(ResourceIds.LayoutRes.item_simple_peerinfo, parent,
                    false);
            holder.catalogView = convertView.findViewById(ResourceIds.IdRes.catalog);
            holder.lineView = convertView.findViewById(ResourceIds.IdRes.view_line_sub);
            convertView.setTag(holder);

        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        final UserSession2 contact = (UserSession2) getItem(position);

        PeerInfoLayout uiUserBar;
        // The row root may itself be the peer info layout, or it may contain one under the
        // peerinfolayout id; both layouts are handled.
        if (convertView instanceof PeerInfoLayout) {
            uiUserBar = (PeerInfoLayout) convertView;
        } else {
            uiUserBar = (PeerInfoLayout) convertView.findViewById(ResourceIds.IdRes.peerinfolayout);
        }

        uiUserBar.setBareJID(contact.userBuilder.getJid(), false);

        int section = getSectionForPosition(position);

        // A row starts a group only when it is the first index whose key begins with the same
        // character. Example with phones Ann, Amy, Bob: row 0 shows the header Ann, row 1 maps
        // back to index 0 and shows the line, and row 2 shows the header Bob.
        if (position == getPositionForSection(section)) {
            holder.lineView.setVisibility(View.GONE);
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText("" + contact.phone);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
            holder.catalogView.setVisibility(View.GONE);
        }
        // A fresh listener is set on every bind, so a recycled row opens the contact it now shows
        // rather than the one it held before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(contact);
                handler.obtainMessage(0x10).sendToTarget();
            }
        });
        return convertView;
    }

    /**
     * Opens the profile screen for the contact's JID, always with canOperate set to true.
     */
    private void openProfile(UserSession2 contact) {
        Intent intent = new Intent(context, ProfileAct.class);
        intent.putExtra("self_jid", contact.userBuilder.getJid());
        intent.putExtra("canOperate", true);
        context.startActivity(intent);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * 根据首字母的ASCII值获取其首次出现的位置
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            // Upper-case first characters are compared here, while getSectionForPosition does not
            // upper-case. A row whose key starts with a lower-case letter therefore never counts
            // as its own section start. An empty or null phone is skipped.
            String phone = contacts.get(i).phone;
            if (phone != null && phone.length() > 0 && phone.toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 根据位置获取首字母的ASCII值
     */
    @Override
    public int getSectionForPosition(int position) {
        // This returns the raw first character code, for example 'B' gives 66. An empty or null
        // phone gives -1.
        String phone = contacts.get(position).phone;
        return phone != null && phone.length() > 0 ? phone.charAt(0) : -1;
    }


}
