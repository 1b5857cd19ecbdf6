/*
 * Renders emoticon chat messages as a single image in a left or right bubble, reusing the
 * plain-text fragment's peer-info binding. createView picks the layout from position, and bindView
 * fills it. It tries a bundled smiley matched by name first, then the remote URL, then a loading
 * placeholder, and tags the content view with the packet for the click handlers.
 */
package com.dalsalix.messenger.message.frag;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.utils.emoji.EmojiSmileyParser;

import unnamed.ChatMessage;
import unnamed.ImageLoader;
import unnamed.ResourceIds;

public class EmoticonMessageFragment extends PlainTextMessageFragment
		implements MessageRenderer {

	@Override
	public String getType() {
		return "text/emoticon";
	}

	@Override
	public View createView(ChatMessage packet, int position) {
		View retVal = null;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Position 1 inflates the left layout and 2 the right; any other value returns null.
		if (position == 1) {
			retVal = inflater.inflate(ResourceIds.layout.chat_message_emoticon_left, null);
		} else if (position == 2) {
			retVal = inflater.inflate(ResourceIds.layout.chat_message_emoticon_right, null);
		}
		return retVal;
	}

	@Override
	public void bindView(View view, ChatMessage packet, int position) {
		super.bindPeerInfo(view, packet, position);
		ImageView content = (ImageView) view.findViewById(ResourceIds.id.content);
		PIMEMessage.BodyEMOTICON emoticon = packet.getEmoticonBody();
		if (null != content) {
			// A result of 0 means no bundled smiley matches the name, so the code falls back to
			// the URL.
			int smileyResID = EmojiSmileyParser.getInstance(getActivity()).
					getSmileyResID(emoticon.getEmoticonName());
			if (smileyResID != 0) {
				content.setImageResource(smileyResID);
			} else {
				if (!TextUtils.isEmpty(emoticon.getEmoticonUrl())) {
					ImageLoader.getInstance().displayImage(packet.getEmoticonBody().getEmoticonUrl(), content);
				} else {
					content.setImageResource(ResourceIds.drawable.bg_message_picture_loading);
				}
			}
		}
		View contentView = view.findViewById(ResourceIds.id.content);
		// The tag keyed by position holds the packet status, and the packet itself is stored so
		// the listeners can recover it from the clicked view.
		contentView.setTag(ResourceIds.id.position, packet.status);
		contentView.setTag(ResourceIds.id.packet, packet);
		contentView.setOnLongClickListener(this);
		contentView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == ResourceIds.id.content) {

		}
	}
}
