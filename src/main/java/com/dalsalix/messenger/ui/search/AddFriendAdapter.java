/*
 * Lists user search results as rows, each showing the peer through PeerInfoLayout next to an add
 * button whose look and action depend on whether the user is already a contact. The owning screen
 * replaces the public results list and calls notifyDataSetChanged. getView then binds each row,
 * reusing recycled views through an ItemHolder kept in the view tag. The add button opens
 * EditTextContextAct to write a friend request, a row tap opens ProfileAct, and the row of the
 * signed-in user hides the button.
 */
package com.dalsalix.messenger.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.ui.group.EditTextContextAct;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsFacade;
import unnamed.ClientSession;
import unnamed.ResourceIds;
import unnamed.UserSearchResult;

public class AddFriendAdapter extends BaseAdapter {
    private Activity activity;

    /**
     * Public so the screen can swap in a whole new list; it may be set to null, which getCount
     * turns into zero rows.
     */
    public List<UserSearchResult> results = new ArrayList<UserSearchResult>();

    private final LayoutInflater inflater;

    public AddFriendAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return results != null ? results.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder itemHolder;
        // A recycled row already carries its holder in the tag, so inflate and findViewById run
        // only once per row view.
        if (convertView == null) {
            itemHolder = new ItemHolder();
            convertView = inflater.inflate(ResourceIds.LayoutRes.item_searchlist, null);
            itemHolder.peerInfo = (PeerInfoLayout) convertView.findViewById(ResourceIds.IdRes.peerinfolayout);
            itemHolder.addButton = (TextView) convertView.findViewById(ResourceIds.IdRes.isearch_addfriend);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }
        final UserSearchResult user = (UserSearchResult) getItem(position);
        // false is passed for the isGroup flag that RosterSearchAdapter passes to the same method,
        // so every row here is bound as a single user.
        itemHolder.peerInfo.setBareJID(user.jid, false);
        if (user.isContact == 1) {
            itemHolder.addButton.setTextColor(activity.getResources().getColor(ResourceIds.ColorRes.color_9194A6));
            itemHolder.addButton.setBackgroundResource(ResourceIds.ColorRes.transparent);
            itemHolder.addButton.setText("已添加");
            // The listener must be cleared because rows are recycled: without this, a view that
            // earlier showed a non-contact would still start an add request.
            itemHolder.addButton.setOnClickListener(null);
        } else {
            itemHolder.addButton.setTextColor(activity.getResources().getColor(ResourceIds.ColorRes.color_white));
            itemHolder.addButton.setBackgroundResource(ResourceIds.DrawableRes.btn_submit_radius_selectors);
            itemHolder.addButton.setText("添加");
            itemHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditTextContextAct.startAddFriendEdit(activity, user.jid);
                }
            });
        }

        // Compares against the signed-in user's jid. For that row the button is hidden and a tap
        // only reports to AnalyticsFacade, with no profile opened. Both branches set visibility
        // and the row listener, so recycled rows carry nothing over.
        if (ClientSession.rootNode.currentUser.userBuilder.getJid().equals(user.jid)){
            itemHolder.addButton.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsFacade.getInstance().onPause(activity);
                }
            });
        } else {
            itemHolder.addButton.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openProfile(user.jid);
                }
            });
        }
        return convertView;
    }

    /**
     * Opens ProfileAct for the given jid with canOperate set to false.
     */
    private void openProfile(String jid) {
        Intent intent = new Intent(activity, ProfileAct.class);
        intent.putExtra("self_jid", jid);
        intent.putExtra("canOperate", false);
        activity.startActivity(intent);
    }

    /**
     * Caches the two child views of one row so getView can skip lookups on reuse.
     */
    private final static class ItemHolder {
        PeerInfoLayout peerInfo;
        TextView addButton;
    }
}
