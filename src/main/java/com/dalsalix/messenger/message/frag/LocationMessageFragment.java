/*
 * Renders location messages as a static map thumbnail with the city name below it. bindView works
 * out a thumbnail size from the screen, fills IMEUtils.staticMapUrlFormat with coordinates and
 * that size, and loads the result into a ChatImageView. A tap opens LocationShowActivity with the
 * stored coordinates. A long press shows an operation dialog without the copy entry, whose first
 * remaining entry forwards the message.
 */
package com.dalsalix.messenger.message.frag;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.messenger.IMEUtils;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.message.sendpanel.location.LocationShowActivity;
import com.dalsalix.messenger.views.ChatImageView;

import java.util.ArrayList;

import unnamed.ChatMessage;
import unnamed.DisplayOptions;
import unnamed.ImageLoader;
import unnamed.MessageOperationDialog;
import unnamed.ResourceIds;
import unnamed.ViewUtils;

public class LocationMessageFragment extends MessageFragment implements MessageRenderer {
	@Override
	public String getType() {
		return "text/location";
	}

	@Override
	public View createView(ChatMessage message, int direction) {
		View v = null;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Direction 1 inflates the left layout and direction 2 the right one; any other value
		// returns null.
		if (direction == 1) {
			v =  inflater.inflate(ResourceIds.layout.chat_message_location_left, null);
		} else if (direction == 2) {
			v =  inflater.inflate(ResourceIds.layout.chat_message_location_right, null);
		}
		return v;
	}

	@Override
	public void bindView(View v, ChatMessage message, int direction) {
		super.bindPeerInfo(v, message, direction);

		// The same size feeds both the map request and setImageSize, so the fetched image matches
		// the bounds given to the view.
		Point imageSize = computeImageSize();
		String path = IMEUtils.staticMapUrlFormat;
		// The arguments fill the format's placeholders in order: map key, app sign key, longitude,
		// latitude, width, height, then longitude and latitude again.
		path=String.format(path, "YOUR_MAP_API_KEY",IMEUtils.appSignKey,
				String.valueOf(message.getLocationBody().getLngt()),String.valueOf(message.getLocationBody().getLat()),
				String.valueOf(imageSize.x),String.valueOf(imageSize.y),
				String.valueOf(message.getLocationBody().getLngt()), String.valueOf(message.getLocationBody().getLat()));

		ChatImageView sThumbnail = (ChatImageView) v.findViewById(ResourceIds.id.image);
		TextView location_desc = (TextView) v.findViewById(ResourceIds.id.chat_item_location_description);
		sThumbnail.setImageSize(location_desc,imageSize.x, imageSize.y);
		
		DisplayOptions chatImageOptions = new DisplayOptions.Builder()
		.showImageOnLoading(MessageFragmentRegistry.isGroupChat(message)? (ResourceIds.drawable.bg_message_picture_loading) : (ResourceIds.drawable.bg_message_picture_loading))
		.showImageOnFail(MessageFragmentRegistry.isGroupChat(message)? (ResourceIds.drawable.bg_message_picture_loading) : (ResourceIds.drawable.bg_message_picture_loading))
		.build();
		
		location_desc.setText(message.getLocationBody().getCity());
		ImageLoader.getInstance().displayImage(path, sThumbnail, chatImageOptions);
		
		// The tags let onClick and onLongClick recover the message from the tapped thumbnail.
		sThumbnail.setTag(ResourceIds.id.position, message.status);
		sThumbnail.setTag(ResourceIds.id.packet, message);

		sThumbnail.setOnClickListener(this);
		sThumbnail.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base handler runs first so avatar taps still open the profile.
		super.onClick(v);
		if (v.getId() == ResourceIds.id.image) {
			Fragment f = getFragmentManager().findFragmentById(ResourceIds.id.list);
			if (f instanceof MessageListFragment) {
				ChatMessage message = (ChatMessage) v.getTag(ResourceIds.id.packet);

				Intent locationIntent = new Intent(getActivity(),
						LocationShowActivity.class);
				locationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				locationIntent.putExtra("latitude", message.getLocationBody().getLat()); // 纬度
				locationIntent.putExtra("longitude", message.getLocationBody().getLngt()); // 经度
				locationIntent.putExtra("pointName", message.getLocationBody().getPoiname()); // 标记点
				locationIntent.putExtra("titleName", message.getLocationBody().getCity()); // 标题
				startActivity(locationIntent);
			}
		}
	}
	
	/**
	 * Takes three fifths of the screen width and one fifth of its height, then shrinks them to fit
	 * 1024x512. Example: a 1800x2000 screen gives 1080x400, computeScale returns 1.0546875, and
	 * the result is 1024x379.
	 */
	private Point computeImageSize() {
		int width = 0,height= 0;
		Point point = new Point();
		width = ViewUtils.getScreenWidth(getActivity());
		width = 3 *  width / 5;
		
		height = ViewUtils.getScreenHeight(getActivity());
		height = height / 5;
		
		// A zero dimension skips scaling and uses the 1024x512 maximum directly.
		if(height == 0 || width == 0){
			point.x = 1024;
			point.y = 512;
			return point;
		}
		
		int maxWidth = 1024;
		int maxHeight = 512;

		float scale = computeScale(width, height, maxWidth, maxHeight);
		point.x = Math.round( width / scale);
		point.y= Math.round( height / scale);
		return point;
	}
	
	/**
	 * Returns 1 when both sides already fit, so small sizes are never enlarged. Otherwise it
	 * returns the larger of height/targetHeight and width/targetWidth, so dividing by it fits both
	 * sides within the target and keeps the aspect ratio.
	 */
	private float computeScale(int w, int h, int targetWidth, int targetHeight) {
		float scale = 1;
		if (w > targetWidth || h > targetHeight) {
			float sx = (float) h / (float) targetHeight;
			float sy = (float) w / (float) targetWidth;
			scale = Math.max(sx, sy);
		}
		return scale;
	}
	
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == ResourceIds.id.image) {
			Fragment f = getFragmentManager().findFragmentById(ResourceIds.id.list);
			if (f instanceof MessageListFragment) {
				final ChatMessage message = (ChatMessage) v.getTag(ResourceIds.id.packet);
				final int bodyType=((ChatMessage) v.getTag(ResourceIds.id.packet)).packetBuilder.getBodytype();
				String[]items=getActivity().getResources().getStringArray(ResourceIds.array.message_text_items);
				ArrayList e=new ArrayList();
				// The copy entry is removed by its exact text, which leaves forwarding as the
				// first entry.
				for(int i=0;i<items.length;i++){
					if(!items[i].equals("复制消息")){
												e.add(items[i]);
					}
				}				String[] ees=(String[])e.toArray(new String[items.length-1]);				MessageOperationDialog dialog=new	MessageOperationDialog(getActivity(), ResourceIds.style.msgDialog);
				
				// Only index 0, forward, does anything; the other entries do nothing here.
				dialog.setItems(ees,new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case 0:
							forwardMessage(message);
							break;
						default:
							break;
						}
						
					}
					
				});
				dialog.show();
			}
		}
		// The long click is always consumed, including for views other than the thumbnail.
		return true;
	}	
}
