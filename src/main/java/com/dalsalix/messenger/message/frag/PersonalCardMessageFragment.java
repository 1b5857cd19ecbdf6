/*
 * Renders personal contact-card messages from the message's vcard body. bindView shows the name
 * and account and, when a jid is present, makes the card view clickable and stores the message as
 * its tag. A tap opens the profile screen for that jid, and a long press offers a reduced
 * operations menu whose first entry forwards the message. Both handlers act only while the list
 * slot holds a MessageListFragment.
 */
package com.dalsalix.messenger.message.frag;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.widget.PersonalCardInfoLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChatMessage;
import unnamed.ContactUtils;
import unnamed.MessageOperationDialog;
import unnamed.ResourceIds.ArrayRes;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.ResourceIds.StyleRes;

public class PersonalCardMessageFragment extends MessageFragment implements MessageRenderer
{

    @Override
    public String getType()
    {
        return "card/personal";
    }

    @Override
    public View createView(ChatMessage chatMessage, int type)
    {
        View view = null;
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // Type 1 inflates the left layout and type 2 the right; other values return null.
        if (type == 1)
        {
            view = layoutInflater.inflate(LayoutRes.chat_message_personal_card_left, null);
        }
        else if (type == 2)
        {
            view = layoutInflater.inflate(LayoutRes.chat_message_personal_card_right, null);
        }
        return view;
    }

    @Override
    public void bindView(View view, ChatMessage msg, int type)
    {
        super.bindPeerInfo(view, msg, type);
        PersonalCardInfoLayout personalCard = (PersonalCardInfoLayout) view.findViewById(IdRes.content);
        String jid = msg.getVcardBody().getJid();
        // Without a jid the card gets no tag and no listeners, so it ignores taps; the name and
        // account are still filled below.
        if (!TextUtils.isEmpty(jid))
        {
            personalCard.setJid(jid, false);
            personalCard.setTag(IdRes.packet, msg);
            personalCard.setOnClickListener(this);
            personalCard.setOnLongClickListener(this);
        }
        String name = msg.getVcardBody().getName();
        TextView tv_name = (TextView) view.findViewById(IdRes.personal_card_message_name);
        tv_name.setText(name);
        TextView tv_account = (TextView) view.findViewById(IdRes.personal_card_message_account);
        tv_account.setText(ContactUtils.jidToAccount(jid));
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
                // The tag is only set when the card had a jid, so this check guards cards bound
                // without one.
                if (chatMessage != null)
                {
                    Intent intent = new Intent(getActivity(), ProfileAct.class);
                    // The profile screen receives the card's jid under the self_jid extra.
                    intent.putExtra("self_jid", chatMessage.getVcardBody().getJid());
                    startActivity(intent);
                }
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
                // Builds the menu from the shared text-message item list, dropping each entry
                // equal to the escaped string literal.
                String[] items = getActivity().getResources().getStringArray(ArrayRes.message_text_items);
                List<String> getMultiItems = new ArrayList<String>();
                for (String item : items)
                {
                    if (!item.equals("\u590d\u5236\u6d88\u606f"))
                    {
                        getMultiItems.add(item);
                    }
                }

                // The target array is sized for exactly one removed entry; List.toArray returns a
                // new array when the list does not fit.
                String[] getStingItems = getMultiItems.toArray(new String[items.length - 1]);
                MessageOperationDialog builder = new MessageOperationDialog(this.getActivity(), StyleRes.msgDialog);
                builder.setItems(getStingItems, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Position 0 of the filtered list forwards the message; every other
                        // position does nothing here.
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
        // Returns true even for other views, so every long press is consumed.
        return true;
    }
}
