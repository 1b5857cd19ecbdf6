/*
 * Renders plain text messages in a left or right text layout, showing the message text followed by
 * its formatted timestamp in parentheses.
 */
package com.dalsalix.messenger.message.frag;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.utils.DateTimeUtilC;

import unnamed.ChatMessage;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;

public class PlainTextMessageFragment extends MessageFragment implements MessageRenderer
{
    @Override
    public String getType()
    {
        return "text/plain";
    }

    @Override
    public View createView(ChatMessage chatMessage, int type)
    {
        View view = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // Type 1 uses the left layout and type 2 the right; other values give null.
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
        String txt = msg.getTxtBody().getText();
        // The time comes from the packet's cts value formatted by DateTimeUtilC. It is appended
        // after the text, so the text hi shows as hi(time).
        String time = DateTimeUtilC.getTimeYYYYMMDDHHmmss(msg.packetBuilder.getCts());
        content.setText(txt + "(" + time + ")");
    }
}
