/*
 * Binds the rows of the org browser. Sub-org rows (NameLabel) show the org icon and the arrow
 * badge, plus a sub icon in edit mode. Person rows (IdLabel) show a checkbox in edit mode and hide
 * the badge otherwise. Jids in existingJids are shown checked and selected. Other jids are checked
 * when they are in selectedJids, the set the owning fragment toggles.
 */
package com.dalsalix.messenger.ui.group.addmember;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dalsalix.messenger.ui.contact.IdLabel;
import com.dalsalix.messenger.ui.contact.LabelItem;
import com.dalsalix.messenger.ui.contact.NameLabel;
import com.dalsalix.messenger.ui.group.MemberViewHolder;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import unnamed.ResourceIds;

public class OrgMemberAdapter extends SelectableMemberAdapter {
    private final LayoutInflater inflater;
    private List<LabelItem> items = new ArrayList<>();
    private final Context context;
    private final boolean editMode;
    
    public OrgMemberAdapter(Context context, boolean editMode, Set<String> selectedJids) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.editMode = editMode;
        // Stores the caller's set itself, so changes the fragment makes appear on the next redraw.
        this.selectedJids = selectedJids;
    }
    
    /**
     * Keeps a reference to the given list. A null list becomes an empty one, so getCount and
     * getItemAt see zero rows.
     */
    public void setItems(List<LabelItem> items) {
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<LabelItem>();
        }
        notifyDataSetChanged();
    }
    
    public int getCount() {
        return (items != null)?items.size():0;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Returns null when there are no items, and getItemViewType then reports the person type.
     */
    public LabelItem getItemAt(int position) {
        if ((items != null) && !items.isEmpty()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    /**
     * Two types make ListView recycle org rows only into org rows and person rows only into person
     * rows, which matches getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        LabelItem item = getItemAt(position);
        if (item instanceof NameLabel) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MemberViewHolder holder;
        // Child views are looked up once per inflated row and kept in the tag holder for reuse
        // when the row is recycled.
        if (view == null) {
            view = inflater.inflate(ResourceIds.layout.item_simple_peerinfo, parent, false);
            holder = new MemberViewHolder();
            holder.peerInfo = (PeerInfoLayout) view.findViewById(ResourceIds.id.peerinfolayout);
            holder.imageView = (ImageView) view.findViewById(ResourceIds.id.iv_sub);
            holder.badge = (ImageView) view.findViewById(ResourceIds.id.arrow);
            holder.checkBox = (CheckBox) view.findViewById(ResourceIds.id.checkbox);

            view.setTag(holder);
        } else {
            holder = (MemberViewHolder) view.getTag();
        }

        LabelItem item = getItemAt(position);
        if (item instanceof NameLabel) {
            if (editMode && holder.imageView != null) {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageResource(ResourceIds.drawable.icon_org_sub);
            } else if (holder.imageView != null){
                holder.imageView.setVisibility(View.GONE);
            }
            holder.peerInfo.getAvatar().setImageResource(ResourceIds.drawable.ic_org);

            holder.peerInfo.getName().setText(item.toString());
            holder.badge.setVisibility(View.VISIBLE);
        } else if (item instanceof IdLabel){
            String jid = ((IdLabel) item).key;

            if (holder.imageView != null) {
                holder.imageView.setVisibility(View.GONE);
            }

            //非编辑模式下，不显示checkbox
            if (editMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if(existingJids.contains(jid)){
                    holder.checkBox.setSelected(true);
                    holder.checkBox.setChecked(true);
                }else{
                    holder.checkBox.setSelected(false);
                    if(selectedJids.contains(jid)){
                        holder.checkBox.setChecked(true);
                    }else{
                        holder.checkBox.setChecked(false);
                    }
                }
            }else{
                // INVISIBLE rather than GONE, so the badge keeps its space in the layout.
                holder.checkBox.setVisibility(View.GONE);
                if (holder.badge != null){
                    holder.badge.setVisibility(View.INVISIBLE);
                }
            }

            // Person rows are drawn from the jid alone; the item label is not used here.
            holder.peerInfo.setBareJID(jid, false);
        }
        return view;
    }
}
