/*
 * Renders video messages as a fixed-size preview image. bindView sizes a ChatImageView to 480 by
 * 640, loads a preview from the video URL and attaches the message as a tag. A tap plays the video
 * in VideoPlayActivity, and a long press offers the operations menu whose first entry forwards the
 * message. Both handlers act only while the list slot holds a MessageListFragment. Unlike the
 * picture renderer, the listeners sit on the image view, not the content container.
 */
package com.dalsalix.messenger.message.frag;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.message.sendpanel.video.VideoPlayActivity;
import com.dalsalix.messenger.views.ChatImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChatMessage;
import unnamed.MessageOperationDialog;
import unnamed.ResourceIds.ArrayRes;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.ResourceIds.StyleRes;

public class VideoMessageFragment extends MessageFragment implements MessageRenderer
{

    @Override
    public String getType()
    {
        return "video/mp4";
    }

    @Override
    public View createView(ChatMessage chatMessage, int type)
    {
        View view = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // Type 1 picks the left layout and type 2 the right; anything else returns null.
        if (type == 1)
        {
            view = layoutInflater.inflate(LayoutRes.chat_message_video_left, null);
        }
        else if (type == 2)
        {
            view = layoutInflater.inflate(LayoutRes.chat_message_video_right, null);
        }

        return view;
    }

    @Override
    public void bindView(View view, ChatMessage msg, int type)
    {
        super.bindPeerInfo(view, msg, type);

        ChatImageView image = (ChatImageView) view.findViewById(IdRes.image);
        ImageView ivLoading = (ImageView) view.findViewById(IdRes.iv_loading);
        // The preview size is fixed rather than read from the message body.
        Point thSize = getThumbnailSize();
        image.setImageSize(thSize.x, thSize.y);
        // Only http or https URLs get the query suffix, whose 480 and 640 match getThumbnailSize;
        // other values are passed through unchanged.
        if (URLUtil.isNetworkUrl(msg.getVideoBody().getVideourl()))
        {
            image.setVideoImageUrl(String.format("%s%s", msg.getVideoBody().getVideourl(), "?vframe/png/offset/1/w/480/h/640"),
                    msg, ivLoading);
        }
        else
        {
            image.setVideoImageUrl(msg.getVideoBody().getVideourl(), msg, ivLoading);
        }
        // The message status goes under the position key and the message under the packet key,
        // where the click handlers read them back.
        image.setTag(IdRes.position, msg.status);
        image.setTag(IdRes.packet, msg);
        image.setOnClickListener(this);
        image.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        if (v.getId() == IdRes.image)
        {
            if (getFragmentManager().findFragmentById(IdRes.list) instanceof MessageListFragment)
            {
                ChatMessage chatMessage = (ChatMessage) v.getTag(IdRes.packet);
                Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                // The player receives the video URL, the packet's srccts as the timestamp, and the
                // chat id as the file name.
                intent.putExtra("url", chatMessage.getVideoBody().getVideourl());
                intent.putExtra("timestamp", chatMessage.packetBuilder.getSrccts());
                intent.putExtra("fileName", chatMessage.chatId);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Returns a new Point on each call, so callers may change it freely.
     */
    private Point getThumbnailSize()
    {
        Point size = new Point();
        size.x = 480;
        size.y = 640;
        return size;
    }

    @Override
    public boolean onLongClick(View v)
    {
        if (v.getId() == IdRes.image)
        {
            if (getFragmentManager().findFragmentById(IdRes.list) instanceof MessageListFragment)
            {
                final ChatMessage message = (ChatMessage) v.getTag(IdRes.packet);
                // Menu items are the shared text list minus each entry equal to the escaped string
                // literal, with the target array sized for one removal.
                String[] items = getActivity().getResources().getStringArray(ArrayRes.message_text_items);
                List<String> getMultiItems = new ArrayList<String>();
                for (String item : items)
                {
                    if (!item.equals("\u590d\u5236\u6d88\u606f"))
                    {
                        getMultiItems.add(item);
                    }
                }

                String[] getStingItems = getMultiItems.toArray(new String[items.length - 1]);
                MessageOperationDialog builder = new MessageOperationDialog(this.getActivity(), StyleRes.msgDialog);
                builder.setItems(getStingItems, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Position 0 forwards the message; other positions do nothing here.
                        switch (which)
                        {
                            case 0:
                                forwardMessage(message);
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.show();
            }
        }
        // Returns true in every case, so each long press is consumed here.
        return true;
    }
}
