/*
 * Plain holder of row view references, stored as a view tag at inflation so that recycled rows
 * skip repeated lookups. GroupMemberSelectAdapter fills only the peer-info, checkbox, catalog and
 * line fields.
 */
package com.dalsalix.messenger.ui.group;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.messenger.widget.PeerInfoLayout;

public class MemberViewHolder {
	public PeerInfoLayout peerInfo;
	public CheckBox checkBox;
	public TextView catalogView;
	public View lineView;
	public TextView titleView;
	public ImageView imageView;
    public View divider;
    public ImageView badge;
}
