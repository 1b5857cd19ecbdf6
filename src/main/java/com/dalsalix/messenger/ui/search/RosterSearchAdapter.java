/*
 * Shows roster search results as contact rows followed by group rows, with a header at the start
 * of each kind and optional "more" rows that lead to a narrower search. The screen replaces the
 * public items list, sets the keyword, then notifies. getView picks headers with isSectionStart
 * and tells real entries apart from the synthetic jids "more_user" and "more_group". A tap goes
 * through openItem, which, according to searchMode, opens a filtered SearchForAllAct, returns the
 * jid to the caller, or opens a contact profile or group detail.
 */
package com.dalsalix.messenger.ui.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController;
import com.dalsalix.messenger.ui.group.MemberViewHolder;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.MessageListPresenter;
import unnamed.ResourceIds;
import unnamed.UserSearchResult;

public class RosterSearchAdapter extends BaseAdapter {
    private Context context;
    private final LayoutInflater inflater;
    /**
     * Filter of the list being shown; FILTER_GROUP or FILTER_USER switch the matching header to
     * its "more" text.
     */
    private int listType = MessageListPresenter.FILTER_ALL;
    /**
     * Handed to a nested search when a "more" row is tapped, so that search starts with the same
     * query.
     */
    private String keyword = null;
    /**
     * 1 and 2 mean a picked jid is returned to the caller; any other value opens the picked item.
     */
    private int searchMode;

    /**
     * Replaced whole by the screen; null gives zero rows.
     */
    public List<UserSearchResult> items = new ArrayList<UserSearchResult>();

    public RosterSearchAdapter(Context context, int searchMode, int filterType) {
        this.context = context;
        this.searchMode = searchMode;
        listType = filterType;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder memberViewHolder;
        if (convertView == null) {
            memberViewHolder = new MemberViewHolder();
            convertView = inflater.inflate(ResourceIds.LayoutRes.item_simple_peerinfo, null);
            memberViewHolder.catalogView = (TextView) convertView.findViewById(ResourceIds.IdRes.catalog);
            memberViewHolder.titleView = (TextView) convertView.findViewById(ResourceIds.IdRes.catalog_sub);
            memberViewHolder.peerInfo = (PeerInfoLayout) convertView.findViewById(ResourceIds.IdRes.peerinfolayout);
            memberViewHolder.lineView = convertView.findViewById(ResourceIds.IdRes.view_line_sub);
            memberViewHolder.divider = convertView.findViewById(ResourceIds.IdRes.view_line_sub_match);
            memberViewHolder.badge = (ImageView) convertView.findViewById(ResourceIds.IdRes.arrow);
            convertView.setTag(memberViewHolder);
        } else {
            memberViewHolder = (MemberViewHolder) convertView.getTag();
        }
        final UserSearchResult user = (UserSearchResult) getItem(position);
        final String jid = user.jid;
        final boolean isGroup = user.isGroup;

        if (isSectionStart(position)) {
            memberViewHolder.titleView.setVisibility(View.VISIBLE);
            memberViewHolder.catalogView.setVisibility(View.GONE);
            // In the mixed list, the catalog view above the group header is shown only when that
            // header is not the first row, that is, when contacts came before it.
            if (user.isGroup) {
                if (listType == MessageListPresenter.FILTER_GROUP){
                    memberViewHolder.titleView.setText("更多群聊");
                } else {
                    if (position != 0){
                        memberViewHolder.catalogView.setVisibility(View.VISIBLE);
                    }
                    memberViewHolder.titleView.setText("群聊");
                }
            } else {
                if (listType == MessageListPresenter.FILTER_USER){
                    memberViewHolder.titleView.setText("更多联系人");
                } else {
                    memberViewHolder.titleView.setText("联系人");
                }
            }
        } else {
            memberViewHolder.titleView.setVisibility(View.GONE);
            memberViewHolder.catalogView.setVisibility(View.GONE);
        }
        // Synthetic "more" rows show their label with no avatar, plus the divider and arrow. The
        // else branch resets those same views so recycled rows lose them.
        if (jid.equals("more_group") || jid.equals("more_user")){
            memberViewHolder.peerInfo.getName().setText(user.name);
            memberViewHolder.peerInfo.getAvatar().setVisibility(View.GONE);
            memberViewHolder.divider.setVisibility(View.VISIBLE);
            memberViewHolder.badge.setVisibility(View.VISIBLE);
        } else {
            memberViewHolder.divider.setVisibility(View.GONE);
            memberViewHolder.peerInfo.getAvatar().setVisibility(View.VISIBLE);
            memberViewHolder.peerInfo.setBareJID(jid, user.isGroup);
            memberViewHolder.badge.setVisibility(View.GONE);
        }

        // jid and isGroup are captured as finals, so the listener opens the item bound now, not
        // whatever the recycled view shows later.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openItem(jid, isGroup);
            }
        });
        return convertView;
    }

    /**
     * True for the first row and for the first group that follows a contact. For example, contact,
     * contact, group, group gives true at 0 and 2 only. A contact row after a group is never a
     * section start. Needs items non-null and position in range.
     */
    public boolean isSectionStart(int position) {
        return position == 0 || items.get(position).isGroup && !items.get(position - 1).isGroup;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * context must be an Activity, since every branch except the contact profile casts it.
     */
    private void openItem(final String jid, final boolean isGroup) {
        if (jid.equals("more_user")){
            // The nested screen starts for a result; when it returns one that is not cancelled,
            // SearchForAllAct passes it on and closes as well.
            SearchForAllAct.startWithKey((Activity) context, searchMode, MessageListPresenter.FILTER_USER, keyword);
        } else if (jid.equals("more_group")){
            SearchForAllAct.startWithKey((Activity) context, searchMode, MessageListPresenter.FILTER_GROUP, keyword);
        } else {
            // Hands the picked jid back through setResult to whatever started this search, then
            // closes.
            if (searchMode == 1 || searchMode == 2){ //搜索返回
                Intent intent = new Intent();
                intent.putExtra("jid", jid);
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                ((Activity) context).finish();
            } else { // 默认 搜索模式 可跳转到联系人或群资料
                if (isGroup) {
                    // After opening group detail, this screen finishes with RESULT_OK and no data,
                    // so a parent search that started it through startWithKey also closes.
                    context.startActivity(new Intent(context, IMEConversationMUDetailController.class).putExtra("toJid", jid));
                    ((Activity) context).setResult(Activity.RESULT_OK);
                    ((Activity) context).finish();
                } else {
                    Intent intent = new Intent(context, ProfileAct.class);//Details
                    intent.putExtra("self_jid", jid);
                    intent.putExtra("canOperate", false);
                    context.startActivity(intent);
                }
            }

        }
    }
}
