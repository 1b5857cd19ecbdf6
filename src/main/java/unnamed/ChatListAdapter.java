/*
 * Adapts a list of chat messages to a list view. Each row is inflated once and then reused. The
 * text is turned into spans with emoticons, and the header line is hidden or filled by message
 * type. The list passed in is kept by reference, so getList returns the very list the rows are
 * drawn from.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gensee.chat.gif.SpanResource;
import com.gensee.player.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the live-class chat. A public message shows its sender's name and time above the text
 * (the sender field holds the time, extra the name; the user's own name is marked); a broadcast
 * shows its text alone.
 */
public class ChatListAdapter extends BaseAdapter {
    private Context context;
    private List<BaseChatMessage> list;
    private Player player;

    public ChatListAdapter(Context context, List<BaseChatMessage> list, Player player) {
        this.context = context;
        // A null list becomes an empty one, so getCount and getView never meet null.
        this.list = list == null ? new ArrayList<BaseChatMessage>() : list;
        this.player = player;
    }

    public List<BaseChatMessage> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place, not the message.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is none to recycle. Every view touched below is set
        // again each time, because a recycled row still carries the previous message's state.
        if (convertView == null) {
            convertView = View.inflate(context, AppResources.Layouts.player_item_chat, null);
        }
        BaseChatMessage message = list.get(position);
        TextView nameText = (TextView) convertView.findViewById(AppResources.Ids.tv_title);
        TextView contentText = (TextView) convertView.findViewById(AppResources.Ids.player_chat_item);
        contentText.setText(SpanResource.convetToSpan(message.getText(), context));

        if (message.getType() == BaseChatMessage.MessageType.BROCAST_MSG_TYPE.ordinal()) {
            nameText.setVisibility(View.GONE);
        } else {
            nameText.setVisibility(View.VISIBLE);
            nameText.setText(message.getExtra() + "  " + message.sender);
            // A name counts as the user's own only when the player, its self info and that name
            // are all present and equal the message's extra. Background 0 clears the red mark left
            // on a recycled row.
            boolean own = player != null && player.getSelfInfo() != null
                    && player.getSelfInfo().getName() != null && player.getSelfInfo().getName().equals(message.getExtra());
            nameText.setBackgroundResource(own ? AppResources.Drawables.bg_chatname_red : 0);
        }
        return convertView;
    }
}
