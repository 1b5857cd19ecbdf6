/*
 * Shows a capped number of distinct group members, optionally followed by pseudo-entries with
 * fixed names that render as invite and remove tiles. setMembers drops duplicate names and
 * truncates, then updateAddRemoveItems adds or strips the pseudo-entries according to canEdit.
 * getView picks a display name from the nickname cache, then the entry's email field, then cached
 * user info, then the phone. The constructor registers the adapter on the session event bus so
 * that vCard events can fill in missing phone numbers.
 */
package com.dalsalix.messenger.ui.group;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalsalix.messenger.views.VCardViewI;

import java.util.ArrayList;

import unnamed.AppState;
import unnamed.ContactEntry;
import unnamed.ResourceIds.DrawableRes;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.Subscribe;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.VCardEvents;

public class GroupMemberAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ContactEntry> members = new ArrayList<ContactEntry>();
	/**
	 * This cap limits the entries taken in setMembers. In edit mode, real members are trimmed to
	 * maxCount minus 2 so that both pseudo-entries fit.
	 */
	private int maxCount = 6;
	private boolean canEdit = false;
	
	public GroupMemberAdapter(Context context, boolean canEdit) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.canEdit = canEdit;
		AppState.getSessionHandle().register(this);
	}

	public void setMembers(ArrayList<ContactEntry> members) {
		this.members.clear();
		if (members != null && members.size() > 0) {
			// With maxCount 6, the names a, a, b, c, d, e, f give a, b, c, d, e, f: the repeated a
			// raises count to 7, so the loop reaches the last element.
			ArrayList<String> ids = new ArrayList<String>();
			// duplicates extend the limit, but never past the list size
			for (int i = 0, count = maxCount; i < (members.size() > count ? count : members.size()); 
					i++) {
				ContactEntry cp = members.get(i);
				if (!ids.contains(cp.name)) {
					ids.add(cp.name);
					this.members.add(cp);
				} else {
					count++;
				}
			}
			// This runs only for non-empty input, so an empty member list gets no invite tile even
			// when editing is allowed.
			updateAddRemoveItems(canEdit, false);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * A list that already ends in the remove entry counts as decorated and is left alone, except
	 * that three entries lose the remove entry. In view mode, a trailing remove entry and the
	 * entry left last after it are both dropped.
	 */
	public void updateAddRemoveItems(boolean canEdit, boolean notifyCahnged) {
		this.canEdit = canEdit;
		if (members.size() > 0) {
			ContactEntry lastUser = members.get(members.size()-1);
			if (canEdit) {
				if (lastUser.name.equals("del@chat.example")) {
					if (members.size() == 3) {
						members.remove(members.size()-1);
					}
					return;
				}
				// With maxCount 6 and six real members, two are removed. The invite and remove
				// entries then bring the total back to six.
				while ((maxCount - 2 - members.size()) < 0) {
					members.remove(members.size()-1);
				}
				ContactEntry add = new ContactEntry();
				add.name = "add@chat.example";
				members.add(add);
				// The remove entry is added only when at least two real members precede the invite
				// entry.
				if (members.size() > 2) {
					ContactEntry remove = new ContactEntry();
					remove.name = "del@chat.example";
					members.add(remove);
				}
			} else {
				if (lastUser.name.equals("del@chat.example")) {
					members.remove(lastUser);
					// After the remove entry is gone, this drops the entry now last, which is the
					// invite entry when the list was decorated here.
					members.remove(members.size()-1);
				}
			}
			if (notifyCahnged) {
				notifyDataSetChanged();
			}
		}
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
	
	private class MemberHolder {
		private VCardViewI avatar;
		private TextView nameView;
		
		public MemberHolder(View view) {
			avatar = (VCardViewI) view.findViewById(IdRes.iv_avatar);
			nameView = (TextView) view.findViewById(IdRes.tv_UserName);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(LayoutRes.item_groupmember, parent, false);
			holder = new MemberHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (MemberHolder) convertView.getTag();
		}
		ContactEntry cp = members.get(position);
		String jid = cp.name;
		// Pseudo-entries clear the avatar's JID before the fixed image is set, since the row may
		// be recycled from a real member.
		if (jid.equals("add@chat.example")) {
			holder.nameView.setText("邀请");
			holder.avatar.setJid(null);
			holder.avatar.setImageResource(DrawableRes.ic_add_groupuser);
		} else if (jid.equals("del@chat.example")) {
			holder.nameView.setText("删除");
			holder.avatar.setJid(null);
			holder.avatar.setImageResource(DrawableRes.ic_del_groupuser);
		} else {
			// The fallback chain stops at the first non-empty source. When no user info is cached,
			// the phone is shown even if it is empty.
			String nickname = UserInfoCache.getInstance().getContactNickname(jid);
			if (!TextUtils.isEmpty(nickname)) {
				holder.nameView.setText(nickname);
			} else {
				if (!TextUtils.isEmpty(cp.email)) {
					holder.nameView.setText(cp.email);
				} else {
					UserInfo2 contact = UserInfoCache.getInstance().getUserInfo(jid);
					if (contact != null) {
						holder.nameView.setText(contact.name);
					} else {
						holder.nameView.setText(cp.phone);
					}
				}
			}
			holder.avatar.setJid(jid);
		}
		return convertView;
	}
	
	/**
	 * The nickname is stored in the entry's email field, which getView uses as the second
	 * fallback. Only the first entry with a matching name changes, and the list redraws even when
	 * none matched.
	 */
	public void setMemberNickname(String jid, String nickname) {
		if (TextUtils.isEmpty(jid) || members == null) {
			return;
		}
		for (int i = 0; i < members.size(); i++) {
			if (members.get(i).name.equals(jid)) {
				members.get(i).email = nickname;
				break;
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Fills in the phone of the first matching member whose phone is empty, giving getView's last
	 * fallback a value. The list redraws only when an entry changed.
	 */
	@Subscribe
	public void onUpdateIMEVCard(VCardEvents.UserEvent ue) {
		boolean isUpdate = false;
		UserInfo2 contact = ue.user;
		for (int i = 0; i < members.size(); i++) {
			ContactEntry cp = members.get(i);
			if (TextUtils.isEmpty(cp.phone) && cp.name.equals(contact.jid)) {
				members.get(i).phone = contact.phone;
				isUpdate = true;
				break;
			}
		}
		if (isUpdate) {
			notifyDataSetChanged();
		}
	}
}
