/*
 * Backs a list view of previously used accounts, showing each account name, an avatar and a delete
 * icon. setUsers copies the given entries into the adapter's own list. Lifting a finger on a row's
 * delete icon removes that account from this list and from the persisted HistoryRpcUserStore with
 * an immediate save, then sends the handler message 3 carrying the removed account. Rows are
 * recycled through a ViewHolder stored in each view's tag.
 */
package com.dalsalix.messenger.ui.account;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.widget.CircleImageView;

import java.util.ArrayList;

import unnamed.AccountInfo2;
import unnamed.DisplayOptions;
import unnamed.ImageLoader;

public class HistoryUserAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<AccountInfo2> users = new ArrayList<>();
    private LayoutInflater inflater;
    private Handler handler;

    public HistoryUserAdapter(Context context, Handler handler){
        super();
        this.context = context;
        this.handler = handler;
        inflater = LayoutInflater.from(context);
    }

    public void setUsers(ArrayList<AccountInfo2> users){
        // The elements are copied into the adapter's own list, so later removals here don't shrink
        // the caller's list. Passing null or an empty list just clears the rows.
        this.users.clear();
        if(users != null && users.size() > 0){
            this.users.addAll(users);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    public AccountInfo2 getUser(int pos){
        return this.users.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift after a removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view already has its holder in the tag, so inflating and finding views
        // happens only once per row view.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_historyuser, null);
            holder = new ViewHolder();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        AccountInfo2 u = users.get(position);
        holder.accountText.setText(u.account);
        if(!TextUtils.isEmpty(u.imageUrl)){
            DisplayOptions options = new DisplayOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_contact_used)
                    .showImageOnFail(R.drawable.ic_contact_used)
                    .build();
            ImageLoader.getInstance().displayImage(u.imageUrl, holder.avatarView, options);
        }else{
            // The placeholder is also set explicitly so that a recycled row doesn't keep the
            // previous account's avatar.
            holder.avatarView.setImageResource(R.drawable.ic_contact_used);
        }

        // The account rides on the button's tag and is read back in the listener, since a recycled
        // button may have been bound to another row before.
        holder.deleteButton.setTag(u);
        holder.deleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountInfo2 a = (AccountInfo2) v.getTag();
                // Only ACTION_UP deletes. Returning true consumes every event, including
                // ACTION_DOWN, which the view needs in order to receive the matching ACTION_UP.
                switch(event.getActionMasked()){
                    case MotionEvent.ACTION_UP:
                        removeUser(a);
                        if(handler != null){
                            // The handler is told only after both the adapter list and the store
                            // have already dropped the account.
                            Message msg = handler.obtainMessage();
                            msg.what = 3;
                            msg.obj = a;
                            handler.sendMessage(msg);
                        }
                        break;
                }
                return true;
            }
        });
        return convertView;
    }

    /**
     * Entries are matched by jid, and only the first match is removed. The store, created through
     * getInstance if needed, saves at once. The list is refreshed even when nothing matched.
     */
    public void removeUser(AccountInfo2 u){
        if(u != null){
            for(AccountInfo2 i: this.users){
                if(u.jid.equals(i.jid)){
                    this.users.remove(i);
                    HistoryRpcUserStore.getInstance(context).removeUser(i, true);
                    break;
                }
            }
        }
        this.notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView accountText;
        private ImageView deleteButton;
        private CircleImageView avatarView;

        private void bindViews(View root){
            avatarView = (CircleImageView) root.findViewById(R.id.iv_avator);
            accountText = (TextView) root.findViewById(R.id.tv_account);
            deleteButton = (ImageView) root.findViewById(R.id.iv_delete);
        }
    }

}
