/*
 * Renders notice messages as one line of response text that is logged when tapped. After the base
 * avatar handling, onClick reads the message from the content view's tag on a background thread.
 * For notices whose URL has imeEntry=receiveNotify, it appends session and device parameters
 * before passing the URL to AnalyticsFacade.
 */
package com.dalsalix.messenger.message.frag;

import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.utils.DevUtilC;

import unnamed.AnalyticsFacade;
import unnamed.ChatMessage;
import unnamed.ClientSession;
import unnamed.ResourceIds;

public class NotificationMessageFragment extends MessageFragment implements MessageRenderer {

	@Override
	public String getType() {
		return "text/notice";
	}

	@Override
	public View createView(ChatMessage message, int direction) {
		// One layout is used for both directions.
		return LayoutInflater.from(getActivity()).inflate(ResourceIds.layout.chat_message_notification, null);
	}

	@Override
	public void bindView(View v, ChatMessage message, int direction) {
		super.bindPeerInfo(v, message, direction);
		TextView tv = (TextView) v.findViewById(ResourceIds.id.content);

		tv.setText(message.getUrlNoticeBody().getResponseMessage());
		tv.setTag(ResourceIds.id.packet, message);
		tv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base handler runs first so avatar taps still open the profile.
		super.onClick(v);
		if (v.getId() == ResourceIds.id.content) {
			Fragment f = getFragmentManager().findFragmentById(ResourceIds.id.list);
			if (f instanceof MessageListFragment) {
				final View view = v;
				
				// The work runs on a new thread; the clicked view is captured so its packet tag
				// can be read there.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String[] urlStr=new String[1];
						ChatMessage message = (ChatMessage) view.getTag(ResourceIds.id.packet);
						urlStr[0]=message.getUrlNoticeBody().getUrl();
						
						Uri u1=Uri.parse(urlStr[0]);
						String paramVal=u1.getQueryParameter("imeEntry");

						// imeEntry can only come from a query, so each parameter is joined with a
						// leading "&"; for example "...?imeEntry=receiveNotify" gains
						// "&imeXsid=..." and the rest.
						if("receiveNotify".equals(paramVal)){
							StringBuffer sb = new StringBuffer();
							sb.append("&imeXsid="+ClientSession.rootNode.currentUser.getStoredXsid());
							sb.append("&imeJid="+  ClientSession.rootNode.currentUser.userBuilder.getJid());
							sb.append("&imeRole="+ AppGlobals.channel);
							// A failed version lookup drops only that one parameter; the others
							// are still appended.
							try {
								sb.append("&imeClientVersion="+ DevUtilC.getVersionName(getActivity()));
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Spaces are removed from the device model.
							sb.append("&imeDevice="+ Build.MODEL.replace(" ", ""));
							sb.append("&imeDeviceOs="+"Android");
							sb.append("&imeDeviceId="+DevUtilC.getPhoneDeviceID(getActivity()));
							urlStr[0]=urlStr[0]+sb.toString();
						}
						

						
						// The URL is logged whether or not the extra parameters were appended.
						AnalyticsFacade.getInstance().logEvent(getActivity(), urlStr[0]);
					}
				}).start();
			}
		}
	}

	
}
