/*
 * The location entry of the send panel gives its title and icon. setLabel stores the jid and opens
 * SendLocationActivity through the host activity. Its result handler and sendImage follow the same
 * image path as the photo entry: a list of URIs is sent one by one on a background thread, and
 * each becomes a MessageContent rendered on its own thread. The jid is kept under "rpc_jid", so a
 * recreated fragment still addresses the same target.
 */
package com.dalsalix.messenger.message.sendpanel.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.message.sendpanel.location.SendLocationActivity;
import com.dalsalix.messenger.ui.BaseFrag;

import java.util.ArrayList;

import unnamed.ResourceIds;
import unnamed.TabHeader;

public class LocationPluginInteractFragment extends BaseFrag implements TabHeader {
	
	protected String jid;
	private int requestCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(null != savedInstanceState){
			if(savedInstanceState.containsKey("rpc_jid")){
				this.jid = savedInstanceState.getString("rpc_jid");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(null != this.jid){
			outState.putString("rpc_jid", this.jid);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public String getTitle() {
		return getResources().getString(ResourceIds.StringRes.app_plugin_location);
	}

	@Override
	public Drawable getIcon() {
		return getResources().getDrawable(ResourceIds.DrawableRes.ic_app_panel_location_normal);
	}

	@Override
	public void setLabel(String label, boolean keepInfo) {
		this.jid = label;
		Intent intent = new Intent(getActivity(),SendLocationActivity.class);
		// This start uses startActivity, with no request code.
		getActivity().startActivity(intent);
	}

	@Override
	public void setIconResource(int iconRequestCode) {
		this.requestCode = iconRequestCode;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == this.requestCode && resultCode == Activity.RESULT_OK){
			// The result must carry an EXTRA_STREAM list, because a null intent throws here and a
			// null list throws in the loop.
			final ArrayList<Uri> uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			final boolean useOriginal = data.getBooleanExtra("use_original_image", false);
			Thread pt = new Thread(new Runnable() {
				
				@Override
				public void run() {
					for(Uri uri : uris){
						sendImage(uri, useOriginal);
						try {
							// Sends are spaced out: with three URIs, the render threads start at
							// about 0, 800 and 1600 ms. An interrupt is only printed, and the loop
							// goes on to the next URI.
							Thread.sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			pt.start();
			
		}
	}
	
	protected void sendImage(Uri imageUri, boolean useOriginal){
		final MessageContent messageContent;
		messageContent = new MessageContent();
		// The jid goes into localPath, the URI into payload, and the use-original flag into
		// pending.
		messageContent.localPath = this.jid;
		messageContent.contentType = "image/url";
		messageContent.payload = imageUri;
		messageContent.pending = useOriginal;
		Thread null_pt = new Thread(new Runnable() {
			
			@Override
			public void run() {
				MessageFragmentRegistry.renderMessage(messageContent);
			}
		});
		null_pt.start();
	}

}
