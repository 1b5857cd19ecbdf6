/*
 * An Android list adapter that shows friend requests and group-join invitations, with a section
 * header above each group of rows. setInvites copies the supplied items and refreshes the list;
 * getView fills each recycled row through a ViewHolder. The text it shows depends on whether the
 * invite's jid matches the signed-in user's jid from ClientSession.rootNode, and the status label
 * depends on sortFlag. Tapping a pending invite starts a background thread that sends a response
 * packet. Items with the same unreadCount must sit next to each other, or one kind of header
 * appears more than once.
 */
package com.dalsalix.messenger.ui.invites;
import unnamed.SendPacketCallback;

import android.content.Context;
import unnamed.ClientSession;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.utils.PreferencesManager;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppComponents;
import unnamed.ChatMessage;
import unnamed.GroupCache;
import unnamed.GroupItem;
import unnamed.ResourceIds;
import unnamed.UserInfoCache;
import unnamed.UserSyncService;

public class InvitesAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * Owned by the adapter; getInvites hands out this same list, so a caller that edits it must
     * call notifyDataSetChanged itself.
     */
    private ArrayList<GroupItem> invites = new ArrayList<GroupItem>();
    private Context context;

    public InvitesAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Copies the entries instead of keeping the caller's list; a null or empty argument just
     * clears the rows.
     */
    public void setInvites(List<GroupItem> invites) {
        this.invites.clear();
        if (invites != null && invites.size() > 0) {
            this.invites.addAll(invites);
        }
        notifyDataSetChanged();
    }

    public ArrayList<GroupItem> getInvites() {
        return invites;
    }

    @Override
    public int getCount() {
        return invites != null ? invites.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getInviteAt(position);
    }

    public GroupItem getInviteAt(int position) {
        return invites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids do not survive a setInvites call that reorders
        // items.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // ListView passes back an old row for reuse when it can; only a fresh inflate needs a new
        // ViewHolder stored as its tag.
        if (convertView == null) {
            convertView = inflater.inflate(ResourceIds.LayoutRes.item_invite_msg,
                    parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GroupItem item = invites.get(position);
        if (isSectionStart(position)) {
            holder.sectionText.setVisibility(View.VISIBLE);
            holder.dividerLine.setVisibility(View.GONE);
            // unreadCount 1 labels the section "好友申请" (friend requests); any other value gets
            // "群聊申请" (group chat requests).
            if (item.unreadCount == 1) {
                holder.sectionText.setText("好友申请");
            } else {
                holder.sectionText.setText("群聊申请");
            }
        } else {
            holder.sectionText.setVisibility(View.GONE);
            holder.dividerLine.setVisibility(View.VISIBLE);
        }
        String jid = item.jid;
        String infoText = "";
        // A recycled row may last have shown a "more" entry, so peer info is made visible again
        // and the extra views are hidden before this item is bound.
        if (holder.peerInfo.getVisibility() != View.VISIBLE) {
            holder.peerInfo.setVisibility(View.VISIBLE);
        }
        if (holder.moreInvitesText.getVisibility() != View.GONE) {
            holder.moreInvitesText.setVisibility(View.GONE);
        }
        holder.dividerMatchLine.setVisibility(View.GONE);
        // The placeholder jids "more_user" and "more_group" show the "more" text instead of peer
        // details; infoText stays empty.
        if (!TextUtils.isEmpty(item.jid) && (item.jid.equals("more_user") || item.jid.equals("more_group"))) {
            holder.peerInfo.setVisibility(View.GONE);
            holder.moreInvitesText.setVisibility(View.VISIBLE);
            holder.dividerMatchLine.setVisibility(View.VISIBLE);
        } else if (ClientSession.rootNode.currentUser.userBuilder.getJid().equals(item.jid)) {
            jid = item.photoUrl;
            infoText = item.unreadCount == 1 ? "您申请加为好友" : describeInvite(item);
        } else {
            jid = item.jid;
            // Here unreadCount values other than 1 or 2 leave infoText empty.
            if (item.unreadCount == 1) {
                infoText = "我是" + item.id + "请求加为好友";
            } else if (item.unreadCount == 2) {
                infoText = describeInvite(item);
            }
        }
        // Still runs for "more" rows, with the placeholder jid, although peerInfo is hidden there.
        holder.peerInfo.setBareJID(jid, false);
        holder.infoText.setText(infoText);
        //0未处理， 1已同意 ,2已拒绝 3已处理
        if (item.sortFlag.equals("0")) {
            //查看是否为有登录用户发出的好友申请
            if (item.jid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
                // The signed-in user sent this pending request, so there is nothing to tap: the
                // label is greyed and not clickable.
                holder.statusText.setText("等待验证");
                holder.statusText.setEnabled(false);
                holder.statusText.setClickable(false);
                holder.statusText.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.color_999999));
            } else {
                // Someone else's pending request can be accepted, so only this branch leaves the
                // label enabled and clickable.
                holder.statusText.setText("同意");
                holder.statusText.setEnabled(true);
                holder.statusText.setClickable(true);
                holder.statusText.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.color_67C0B1));
            }
        } else if (item.sortFlag.equals("1")) {
            if (item.jid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
                holder.statusText.setText("已通过");
            } else {
                holder.statusText.setText("已添加");
            }
            holder.statusText.setEnabled(false);
            holder.statusText.setClickable(false);
            holder.statusText.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.color_999999));
        } else if (item.sortFlag.equals("2")) {
            if (item.jid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
                holder.statusText.setText("被拒绝");
            } else {
                holder.statusText.setText("已拒绝");
            }
            holder.statusText.setEnabled(false);
            holder.statusText.setClickable(false);
            holder.statusText.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.color_999999));
        } else if (item.sortFlag.equals("3")) {
            holder.statusText.setText("已处理");
            holder.statusText.setEnabled(false);
            holder.statusText.setClickable(false);
            holder.statusText.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.color_999999));
        }

        // A new listener is set on every bind so that it captures this row's item, never the item
        // the recycled view held before. Its own checks skip anything that is not pending
        // (sortFlag "0").
        holder.statusText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (item.unreadCount == 1 && item.sortFlag.equals("0")) {    // 好友同意
                    // Network work runs on a new thread to keep it off the UI thread; no result is
                    // reported back to the adapter.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            UserSyncService userSyncService = new UserSyncService();
                            userSyncService.deleteFriend(item.thumbUrl);
                        }
                    }).start();
                } else if (item.unreadCount == 2 && item.sortFlag.equals("0")) { // 群邀请
                    int type = item.type;
                    // Only type 406 (sends an accept) and type 400 (sends a rejection) do
                    // anything; other group types are ignored.
                    if (type == 406) {
                        // 接受群邀请
                        final PIMEMessage.BodyGROUPAction action = item.action;
                        acceptGroupInvite(item, true);
                    } else if (type == 400) {
                        // 拒绝用户申请加入
                        final PIMEMessage.BodyGROUPAction pAction = item.action;
                        rejectGroupInvite(item, true);
                    }
                }

            }
        });
        return convertView;
    }

    /**
     * 判断该位置是否开始一个新的分组（好友申请或群聊申请）
     */
    public boolean isSectionStart(int position) {
        // Starts a section at position 0 or wherever unreadCount changes: for values [1, 1, 2, 2]
        // headers appear at positions 0 and 2 only.
        if (position == 0 || invites.get(position).unreadCount != invites.get(position - 1).unreadCount) {
            return true;
        }
        return false;
    }

    /**
     * Caches the row's child views so that findViewById runs once per inflated row, not on every
     * bind.
     */
    private class ViewHolder {

        private PeerInfoLayout peerInfo;
        private TextView moreInvitesText;
        private TextView sectionText;
        private TextView statusText;
        private TextView infoText;
        private View dividerLine;
        private View dividerMatchLine;

        public ViewHolder(View view) {
            peerInfo = (PeerInfoLayout) view
                    .findViewById(ResourceIds.IdRes.peerinfolayout);
            moreInvitesText = (TextView) view.findViewById(ResourceIds.IdRes.tv_more_invites);
            sectionText = (TextView) view.findViewById(ResourceIds.IdRes.catalog_sub);
            statusText = (TextView) view.findViewById(ResourceIds.IdRes.tv_invite_status);
            infoText = (TextView) view.findViewById(ResourceIds.IdRes.tv_invite_infomsg);
            dividerLine = view.findViewById(ResourceIds.IdRes.view_line_sub);
            dividerMatchLine = view.findViewById(ResourceIds.IdRes.view_line_sub_match);
        }
    }

    /**
     * Reads the requester jid, request id and group jid from the action before the thread starts;
     * flag true sends type 401, false sends 402.
     */
    private void rejectGroupInvite(final GroupItem fItem, boolean flag) {

        PIMEMessage.BodyGROUPAction action = fItem.action;
        final String jid = action.getJid();
        final String requestId = action.getRequestId();
        final String groupJid = action.getGroup().getGroupJid();
        final int type = flag ? 401 : 402;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClientSession.rootNode.friendManager.sendJoinRequest(groupJid, jid, requestId, "拒绝原因:当前用户拒绝你加入群", type,
                                new SendPacketCallback() {
                                    @Override
                                    public void onSendPacketResponse(int ret, ChatMessage msg, PIMEMessage.SendPacketRspOrBuilder response) {
                                        // Only a non-null response with ret 0 counts as success;
                                        // the list is not refreshed here.
                                        if (response != null && response.getRet() == 0) {
                                            // The key joins the item's group jid, jid and pinyin
                                            // with no separator, e.g. "g1" + "u1" + "ab" gives
                                            // "g1u1ab".
                                            String id = fItem.group.getGroupJid() + fItem.jid + fItem.pinyin;
                                            PreferencesManager.getInstance().putBoolean(id, true);
                                        }
                                    }
                                });
            }
        }).start();


    }

    private void acceptGroupInvite(GroupItem item, boolean flag) {
        PIMEMessage.BodyGROUPAction action = item.action;
        final String groupJID = action.getGroup().getGroupJid();
        final String requestId = action.getRequestId();
        // flag true sends 407, false sends 408; no callback is given, so the reply is not checked.
        final int type = flag ? 407 : 408;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClientSession.rootNode.friendManager.sendGroupOp(groupJID, requestId, type,
                        null);
            }
        }).start();
    }

    /**
     * Static, so any caller can build the same text. Type 406 gives "邀请您加入群:" plus the group's
     * display name, e.g. "邀请您加入群:Team". Type 400 uses the sender's cached name and falls back to a
     * generic sentence when that name is empty. Any other type returns "".
     */
    public static String describeInvite(GroupItem invite) {
        int bodyType = invite.type;
        String groupName = GroupCache.getDisplayName(invite.group);
        String description = "";
        if (bodyType == 406) {
            description = "邀请您加入群" + ":" + groupName;
        } else if (bodyType == 400) {
            String senderName = UserInfoCache.getInstance().getDisplayName(invite.jid);
            if (!TextUtils.isEmpty(senderName)) {
                senderName = "我是" + senderName + "请求加入群聊";
                description += senderName;
            } else {
                description += "我请求加入群聊";
            }
        }
        return description;
    }
}
