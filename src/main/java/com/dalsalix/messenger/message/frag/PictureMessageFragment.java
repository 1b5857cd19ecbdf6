/*
 * Renders image messages. bindView loads the message's thumbnail URL into a ChatImageView, sizing
 * it from the stored width and height when both are nonzero, and tags the content container with
 * the message and its status. A tap opens the photo gallery for the chat. A long press shows the
 * operations menu whose first entry forwards the message. Both handlers act only while the list
 * slot holds a MessageListFragment.
 */
package com.dalsalix.messenger.message.frag;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.ui.picture.PhotoGalleryAct;
import com.dalsalix.messenger.views.ChatImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChatMessage;
import unnamed.MessageOperationDialog;
import unnamed.ResourceIds.ArrayRes;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.ResourceIds.StyleRes;

public class PictureMessageFragment extends MessageFragment implements MessageRenderer
{
    @Override
    public String getType()
    {
        return "image/url";
    }

    @Override
    public View createView(ChatMessage chatMessage, int type)
    {
        View view = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // Type 1 chooses the left layout and type 2 the right; other values yield null.
        if (type == 1)
        {
            view = layoutInflater.inflate(LayoutRes.chat_message_picture_left, null);
        }
        else if (type == 2)
        {
            view = layoutInflater.inflate(LayoutRes.chat_message_picture_right, null);
        }

        return view;
    }

    @Override
    public void bindView(View view, ChatMessage msg, int type)
    {
        super.bindPeerInfo(view, msg, type);
        ChatImageView image = (ChatImageView) view.findViewById(IdRes.image);
        ImageView ivloading = (ImageView) view.findViewById(IdRes.iv_loading);
        if (image != null)
        {
            // Clears the previous bitmap so a reused view does not show another message's picture
            // while the thumbnail loads.
            image.setImageBitmap(null);

            PIMEMessage.BodyIMG img = msg.getImgBody();

            // If either dimension is 0, the view keeps its current sizing. For example, a width of
            // 800 and a height of 0 skips setImageSize.
            if (img.getWidth() != 0 && img.getHeight() != 0)
            {
                image.setImageSize(img.getWidth(), img.getHeight());
            }
            image.setImageUrl(msg.getImgBody().getThumburl(), msg, ivloading);
            image.setStatus(msg.status);
        }

        View container = view.findViewById(IdRes.content);
        // The container carries the message status under the position key and the message itself
        // under the packet key for the handlers below.
        container.setTag(IdRes.position, msg.status);
        container.setTag(IdRes.packet, msg);
        container.setOnLongClickListener(this);
        container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        if (v.getId() == IdRes.content)
        {
            if (getFragmentManager().findFragmentById(IdRes.list) instanceof MessageListFragment)
            {
                ChatMessage chatMessage = (ChatMessage) v.getTag(IdRes.packet);
                Intent intent = new Intent(getActivity(), PhotoGalleryAct.class);
                // The gallery is opened with the chat id as jid and the message status as id.
                intent.putExtra("jid", chatMessage.chatId);
                intent.putExtra("id", chatMessage.status);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        if (v.getId() == IdRes.content)
        {
            if (getFragmentManager().findFragmentById(IdRes.list) instanceof MessageListFragment)
            {
                final ChatMessage message = (ChatMessage) v.getTag(IdRes.packet);
                // Menu entries come from the shared text item list minus each entry equal to the
                // escaped string literal.
                String[] items = getActivity().getResources().getStringArray(ArrayRes.message_text_items);
                List<String> getMultiItems = new ArrayList<String>();
                for (String item : items)
                {
                    if (!item.equals("\u590d\u5236\u6d88\u606f"))
                    {
                        getMultiItems.add(item);
                    }
                }

                // Sized for exactly one removed entry; List.toArray allocates a new array if the
                // list is larger.
                String[] getStingItems = getMultiItems.toArray(new String[items.length - 1]);
                MessageOperationDialog builder = new MessageOperationDialog(this.getActivity(), StyleRes.msgDialog);
                builder.setItems(getStingItems, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only position 0 of the filtered list does anything: it forwards the
                        // tagged message.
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
        // Always returns true, consuming every long press it receives.
        return true;
    }
}
