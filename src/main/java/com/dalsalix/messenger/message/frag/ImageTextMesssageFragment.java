/*
 * Renders image-and-text messages as a title, a summary and an optional thumbnail loaded through
 * ImageLoader. bindView stores the message in a tag on the content view and registers this
 * fragment as its click listener. onClick reads the message back from that tag and logs its URL
 * through AnalyticsFacade.
 */
package com.dalsalix.messenger.message.frag;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageRenderer;

import unnamed.AnalyticsFacade;
import unnamed.ChatMessage;
import unnamed.DisplayOptions;
import unnamed.ImageLoader;
import unnamed.ResourceIds;

/**
 * 图文消息
 */
public class ImageTextMesssageFragment extends MessageFragment implements MessageRenderer {

	@Override
	public String getType() {
		return "image/text";
	}

	@Override
	public View createView(ChatMessage message, int direction) {
		View v = null;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Direction 1 inflates the left layout and direction 2 the right one; any other value
		// returns null.
		if (direction == 1) {
			v =  inflater.inflate(ResourceIds.layout.chat_message_imagetext_left, null);
		} else if (direction == 2) {
			v =  inflater.inflate(ResourceIds.layout.chat_message_imagetext_right, null);
		}
		return v;
	}

	@Override
	public void bindView(View v, ChatMessage message, int direction) {
		super.bindPeerInfo(v, message, direction);
		
		ImageView imageView = (ImageView) v.findViewById(ResourceIds.id.iv_image_url);
		TextView title = (TextView) v.findViewById(ResourceIds.id.tv_image_title);
		TextView summary = (TextView) v.findViewById(ResourceIds.id.tv_iamge_summary);
		title.setText(message.getUrlBody().getTitle());
		summary.setText(message.getUrlBody().getSummary());
		// The thumbnail is requested only when the body has an image URL; otherwise no image load
		// starts.
		if(!TextUtils.isEmpty(message.getUrlBody().getImgurl())) {
			DisplayOptions chatImageOptions = new DisplayOptions.Builder()
					.showImageOnLoading(MessageFragmentRegistry.isGroupChat(message)? (ResourceIds.drawable.bg_message_picture_loading) : (ResourceIds.drawable.bg_message_picture_loading))
					.showImageOnFail(MessageFragmentRegistry.isGroupChat(message)? (ResourceIds.drawable.bg_message_picture_loading) : (ResourceIds.drawable.bg_message_picture_loading))
					.build();
			ImageLoader.getInstance().displayImage(message.getUrlBody().getImgurl(), imageView, chatImageOptions);
		}
		
		View content = v.findViewById(ResourceIds.id.content);
		// These tags carry the message from binding to onClick; the position tag holds
		// message.status.
		content.setTag(ResourceIds.id.position, message.status);
		content.setTag(ResourceIds.id.packet, message);

		content.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the content view is handled here, and the call is not passed to
		// MessageFragment.onClick, so avatar taps set up by bindPeerInfo open no profile in this
		// fragment.
		if (v.getId() == ResourceIds.id.content) {
			Fragment f = getFragmentManager().findFragmentById(ResourceIds.id.list);
			// The URL is logged only when the list container holds a MessageListFragment.
			if (f instanceof MessageListFragment) {
				ChatMessage message = (ChatMessage) v.getTag(ResourceIds.id.packet);
				
				String urlStr=message.getUrlBody().getUrl();
				
				AnalyticsFacade.getInstance().logEvent(getActivity(), urlStr);
			}
		}
	}

}
