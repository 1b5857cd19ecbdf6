/*
 * Backs the selection screen's list, with one row per PersonItem. Tapping a row acts by mode: 1
 * opens a ShareUrlDialog, 2 starts a GroupShareTask thread, 3 forwards through
 * TransferMessageUtil, and any other value only records the jid. While on the session bus, a
 * UserChangedEvent for the last tapped jid shows a toast and sends message 3323 to the screen's
 * handler.
 */
package com.dalsalix.messenger.selectPerson;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalsalix.messenger.ui.group.MemberViewHolder;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.utils.TransferMessageUtil;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import java.util.ArrayList;

import unnamed.AppState;
import unnamed.Events;
import unnamed.GroupShareTask;
import unnamed.ResourceIds;
import unnamed.Subscribe;

public class PeerAdapter extends BaseAdapter {

	Context context;
	ArrayList<PersonItem> persons = new ArrayList<PersonItem>();
	private final LayoutInflater inflater;
	FinishCallback callback;

	/**
	 * Jid of the latest tap, compared with incoming events. It starts empty, so no event matches
	 * before a tap. It is set to null after a match, so the same success is reported only once.
	 */
	private String lastJid = "";// 最近一次点击的好友jid
	private Handler handler;

	/**
	 * The adapter registers itself on the session bus; its screen unregisters it in onDestroy.
	 */
	public PeerAdapter(ArrayList<PersonItem> persons, Context context, FinishCallback c, int shareMsgType, Handler handler) {
		super();
		this.persons = persons;
		this.context = context;
		callback = c;
		mode = shareMsgType;
		this.handler = handler;
		AppState.getSessionHandle().register(this);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return persons.size();
	}

	@Override
	public Object getItem(int position) {
		return persons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MemberViewHolder holder;
		// Rows are recycled: a view is inflated only when none is passed in, and the holder kept
		// in its tag avoids repeated lookups.
		if (convertView == null) {
			convertView = inflater.inflate(ResourceIds.LayoutRes.item_simple_peerinfo, null);
			holder = new MemberViewHolder();
			holder.peerInfo = (PeerInfoLayout) convertView.findViewById(ResourceIds.IdRes.peerinfolayout);
			convertView.setTag(holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag();
		}
		final PersonItem item = persons.get(position);

		if (!TextUtils.isEmpty(item.jid)) {
			holder.peerInfo.setJid(item.jid, item.name);
		}

		// The listener is replaced on every bind, so a recycled row acts on its current item
		// rather than the one it showed before.
		holder.peerInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastJid = item.jid;
				switch (mode) {
				case 1:
					new ShareUrlDialog(context, ResourceIds.StyleRes.loadingDialog, item.name, item.jid, "[链接]" + SelectPersonAct.sendTitle, callback).show();
					break;
				case 2:
					// 群聊分享到其他群聊
					new Thread(new GroupShareTask(item.jid, SelectPersonAct.shareGroupJid, SelectPersonAct.shareGroupName, SelectPersonAct.shareGroupImg, "text", handler)).start();
					break;
				case 3:
					// 执行转发
					TransferMessageUtil.getInstance().trasnfer(item.jid, context);
					break;
				default:
					break;
				}
			}
		});
		return convertView;
	}

	public void setPersons(ArrayList<PersonItem> persons) {
		this.persons = persons;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	private int mode;

	/**
	 * Runs for each UserChangedEvent while the adapter is registered; it matches only after a tap
	 * on the same jid.
	 */
	@Subscribe
	public void transferMessageSuccess(Events.UserChangedEvent uce) {
		if (!TextUtils.isEmpty(lastJid) && uce.jid.equals(lastJid)) {
			lastJid = null;
			ToastAlone.showToast("转发成功!");
			handler.obtainMessage(3323).sendToTarget();
		}
	}

}
