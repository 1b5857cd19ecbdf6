/*
 * Lists group members in sorted order, with checkboxes while selection is on. In admin-edit mode
 * the list ends with a pseudo-entry, identified by a fixed name, that renders as an add-admins
 * row. Selection uses the selectedJids and lockedJids sets from SelectableMemberAdapter:
 * toggleSelection flips a name and getView reflects both sets. setSelectable removes the
 * pseudo-entry while selecting and appends it again when selection ends, and getMemberCount leaves
 * it out. Section lookup works on the first character of each member's sortKey.
 */
package com.dalsalix.messenger.ui.group;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalsalix.messenger.ui.group.addmember.SelectableMemberAdapter;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.ContactEntry;
import unnamed.ResourceIds.DrawableRes;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.ResourceIds.StringRes;

public class GroupMemberSelectAdapter extends SelectableMemberAdapter implements SectionIndexer {
	enum EditMode {
		none,
		edit_admins
	}
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ContactEntry> members = new ArrayList<ContactEntry>();
	private boolean selectable = false;
	/**
	 * Only setMembers and setSelectable read the mode, so setMode must come before them to affect
	 * the pseudo-entry.
	 */
	private EditMode mode = EditMode.none;
	
	public GroupMemberSelectAdapter(Context context, boolean selectable) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.selectable = selectable;
	}

	public void setMode(EditMode mode) {
		this.mode = mode;
	}
	
	public void setMembers(ArrayList<ContactEntry> members) {
		this.members.clear();
		if (members != null && members.size() > 0) {
			this.members.addAll(members);
			// The sort uses ContactEntry's natural ordering on the adapter's own list, so the
			// order of the caller's list is untouched.
			Collections.sort(this.members);
		}
		// The pseudo-entry is added after sorting so that it stays last, which setSelectable and
		// getMemberCount rely on.
		if (mode == EditMode.edit_admins) {
			ContactEntry end = new ContactEntry();
			end.name = "add_group_admins@chat.example";
			this.members.add(end);
		}
		notifyDataSetChanged();
	}
	
	public void toggleSelection(String name) {
		if (!TextUtils.isEmpty(name)) {
			// An absent name is added and a present one removed. A null or empty name is ignored
			// and causes no redraw.
			if (selectedJids.contains(name)) {
				selectedJids.remove(name);
			} else {
				selectedJids.add(name);
			}
			notifyDataSetChanged();
		}
	}
	
	public void setSelectable(boolean select) {
		selectable = select;
		if (selectable) {
			if (mode == EditMode.edit_admins) {
				if (members.size() > 0) {
					if (members.get(members.size() - 1).name
							.equals("add_group_admins@chat.example")) {
						members.remove(members.size() - 1);
					}
				}
			}
		} else {
			// When selection ends, this mirrors the removal above by appending the pseudo-entry at
			// the end.
			if (mode == EditMode.edit_admins) {
				ContactEntry end = new ContactEntry();
				end.name = "add_group_admins@chat.example";
				this.members.add(end);
			}
		}
		this.notifyDataSetChanged();
	}
	
	public boolean isSelectable() {
		return selectable;
	}
	
	public int getMemberCount() {
		int count = members.size();
		// exclude add item
		if (mode == EditMode.edit_admins 
				&& members.size() > 0) {
			if (members.get(members.size() - 1).name.equals(
					"add_group_admins@chat.example")) {
				--count;
			}
		}
		return count;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return getMember(position);
	}
	
	public ContactEntry getMember(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(LayoutRes.item_simple_peerinfo, null);
			holder = new MemberViewHolder();
			holder.peerInfo = 
					(PeerInfoLayout) convertView.findViewById(IdRes.peerinfolayout);
			holder.checkBox = 
					(CheckBox) convertView.findViewById(IdRes.checkbox);
			holder.catalogView = (TextView) convertView.findViewById(IdRes.catalog);
			holder.lineView = convertView.findViewById(IdRes.view_line_sub);
			convertView.setTag(holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag();
		}
		ContactEntry member = members.get(position);
		String jid = member.name;
		// The pseudo-entry gets a label from string resources and the add icon instead of a JID
		// binding.
		if (jid.equals("add_group_admins@chat.example")) {
			holder.peerInfo.getName().setText(context.getString(
					StringRes.groupAdminsManage_Add_Admins));
			holder.peerInfo.getAvatar().setImageResource(DrawableRes.ic_add_groupuser);
		} else {
			// The member's email field is passed as its group chat name before the JID is bound.
			holder.peerInfo.setGroupChatName(member.email);
			holder.peerInfo.setBareJID(jid, false);
		}
		
		// A row starts its section when it is the first row whose upper-cased sortKey initial
		// equals its own initial's char code. With keys A, A, B, rows 0 and 2 are section starts
		// and row 1 is not.
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			holder.catalogView.setVisibility(View.GONE);
			holder.catalogView.setText("" + member.sortKey);
		} else {
			holder.catalogView.setVisibility(View.GONE);
		}
		
		if (selectable) {
			if (holder.checkBox.getVisibility() != View.VISIBLE) {
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			// Locked JIDs always show as checked and selected. Other rows mirror membership in
			// selectedJids.
			if (lockedJids != null && lockedJids.contains(jid)) {
				holder.checkBox.setSelected(true);
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setSelected(false);
				if (selectedJids.contains(jid)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public Object[] getSections() {
		// No section labels are exposed. Only the mapping between positions and sections is
		// provided.
		return new Object[0];
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		for (int i=0; i < getCount(); i++) {
			String name = members.get(i).sortKey;
			if (!TextUtils.isEmpty(name)) {
				char firstChar = name.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i;
				}
			}
		}
		// Returns -1 when no row matches, so a position compared with it never equals it.
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// An empty sortKey maps to section 0. Unlike getPositionForSection, this does not
		// upper-case the initial.
		return TextUtils.isEmpty(members.get(position).sortKey) ? 0 : (int) members
				.get(position).sortKey.charAt(0);
	}
	
}
