/*
 * Holds group notices in a map keyed by notice ID, with a separate ID list giving the display
 * order. addNotices appends a page below or prepends one above depending on the refresh direction,
 * skipping IDs already held. updateNotice moves an edited notice to the top, and removeNotice
 * drops one. The map and the order list must hold the same IDs, because getCount reads the map
 * while rows are looked up through the order list.
 */
package com.dalsalix.messenger.ui.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalsalix.messenger.widget.refreshs.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.Notice;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;

public class GroupNoticeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Map<String, Notice> notices = new HashMap<String, Notice>();
	/**
	 * Notice IDs in display order; index 0 is the top row.
	 */
	private ArrayList<String> order = new ArrayList<String>();
	
	public GroupNoticeAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public void addNotices(ArrayList<Notice> list, SwipyRefreshLayoutDirection dir) {
		if (list != null) {
			if (SwipyRefreshLayoutDirection.BOTTOM == dir) {
				for (int i = 0; i < list.size(); i++) {
					Notice n = list.get(i);
					// IDs already held are skipped, so a notice fetched again keeps its earlier
					// content and position.
					if (!order.contains(n.noticeId)) {
						notices.put(n.noticeId, n);
						order.add(n.noticeId);
					}
				}
			} else { // top
				// Walking the page backwards while inserting at index 0 keeps the page's own order
				// at the top: page x, y before old rows gives x, y, old.
				for (int i = list.size() - 1; i >= 0; i--) {
					Notice n = list.get(i);
					if (!order.contains(n.noticeId)) {
						notices.put(n.noticeId, n);
						order.add(0, n.noticeId);
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return getNotice(position);
	}
	
	public Notice getNotice(int position) {
		return notices.get(order.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class NoticeHolder {
		private TextView titleView;
		private TextView contentView;
		private TextView authorView;
		
		private NoticeHolder(View convertView) {
			titleView = (TextView) convertView.findViewById(IdRes.tv_notice_title);
			contentView = (TextView) convertView.findViewById(IdRes.tv_notice_content);
			authorView = (TextView) convertView.findViewById(IdRes.tv_notice_author);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(LayoutRes.item_group_notice, parent, false);
			holder = new NoticeHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (NoticeHolder) convertView.getTag();
		}
		String nid = order.get(position);
		Notice notice = notices.get(nid);
		holder.titleView.setText(notice.title);
		holder.contentView.setText(notice.content);
		// Author and modified date share one view, separated by a tab.
		holder.authorView.setText(notice.author + "\t" + notice.modifiedDate);
		return convertView;
	}
	
	public Notice getFirstNotice() {
		if (notices == null || notices.size() <=0 ) {
			return null;
		}
		return notices.get(order.get(0));
	}
	
	public Notice getLastNotice() {
		if (notices == null || notices.size() <=0 ) {
			return null;
		}
		return notices.get(order.get(order.size()-1));
	}
	
	public void updateNotice(Notice notice) {
		if (notice == null) {
			return;
		}
		// Only a notice already held is replaced, and unknown IDs are ignored. The edited notice
		// moves to the front of the order.
		Notice n = notices.get(notice.noticeId);
		if (n != null) {
			notices.put(notice.noticeId, notice);
			order.remove(notice.noticeId);
			order.add(0, notice.noticeId);
			notifyDataSetChanged();
		}
	}
	
	public void removeNotice(Notice notice) {
		if (notice == null) {
			return;
		}
		// The ID is removed from both structures so they keep matching. An unknown ID changes
		// nothing, but the list still redraws.
		notices.remove(notice.noticeId);
		order.remove(notice.noticeId);
		notifyDataSetChanged();
	}

}
