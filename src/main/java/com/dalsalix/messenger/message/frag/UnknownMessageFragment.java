/*
 * Fallback renderer for messages of no known type. It reuses the plain text layouts and shows a
 * fixed localized placeholder string instead of the message content.
 */
package com.dalsalix.messenger.message.frag;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.messenger.message.MessageRenderer;

import unnamed.ChatMessage;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.ResourceIds.StringRes;

public class UnknownMessageFragment extends MessageFragment implements MessageRenderer
{
    @Override
    public String getType()
    {
        // Reports no type string, unlike the other renderers.
        return null;
    }

    @Override
    public View createView(ChatMessage chatMessage, int type)
    {
        View view = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // Same left or right choice as the other renderers; type values other than 1 and 2 return
        // null.
        if (type == 1)
        {
            view = layoutInflater.inflate(LayoutRes.chat_message_text_left, null);
        }
        else if (type == 2)
        {
            view = layoutInflater.inflate(LayoutRes.chat_message_text_right, null);
        }
        return view;
    }

    @Override
    public void bindView(View view, ChatMessage msg, int type)
    {
        super.bindPeerInfo(view, msg, type);
        TextView content = (TextView) view.findViewById(IdRes.content);
        content.setText(getActivity().getResources().getString(StringRes.showing_unknown));
        // Only a long-press listener is set, and the press goes to the onLongClick this class
        // inherits, since it declares none of its own.
        content.setOnLongClickListener(this);
    }
}
