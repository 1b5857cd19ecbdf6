/*
 * Backs a list of group records, each row showing a peer-info widget bound to the group's JID,
 * with an arrow made visible. setGroups replaces the adapter's own copy of the records and asks
 * the list to redraw. getView rebinds the row for each position, reusing recycled views.
 */
package com.dalsalix.messenger.ui.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;

public class GroupListAdapter extends BaseAdapter {
	private Context context = null;
	private LayoutInflater inflater = null;
	private List<PIMEGroup.Group> groups = new ArrayList<PIMEGroup.Group>();

	public GroupListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The caller's elements are copied into the adapter's own list, so later changes to the
	 * caller's list don't reach the rows until setGroups runs again. Null or empty input leaves
	 * zero rows.
	 */
	public void setGroups(List<PIMEGroup.Group> groups) {
		this.groups.clear();
		if (groups != null && groups.size() > 0) {
			this.groups.addAll(groups);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return getGroup(position);
	}

	public PIMEGroup.Group getGroup(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs are not stable across setGroups calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PIMEGroup.Group group = groups.get(position);
		View itemView = convertView;
		if (itemView == null) {
			itemView = inflater.inflate(LayoutRes.item_simple_peerinfo, parent, false);
		}
		String jid = group.getGroupJid();
		PeerInfoLayout pl;
		// only a recycled view is taken as the layout itself
		if (convertView instanceof PeerInfoLayout) {
			pl = (PeerInfoLayout) itemView;
		} else {
			pl = (PeerInfoLayout)itemView.findViewById(IdRes.peerinfolayout);
		}
		View arrow = itemView.findViewById(IdRes.arrow);
		arrow.setVisibility(View.VISIBLE);
		// Passing true binds the JID with the flag that GroupMemberSelectAdapter leaves false for
		// member rows.
		pl.setBareJID(jid,true);
		return itemView;
	}
}
