/*
 * The video entry of the send panel gives its title and icon. setLabel stores the jid and opens
 * RecordVideoActivity through the host activity with startActivity. The result handler treats a
 * matching OK result as a list of URIs under EXTRA_STREAM and sends each one through sendImage on
 * a background thread, 800 ms apart. sendImage labels every message "image/url", with the URI as
 * its payload, and renders it on its own thread. The jid survives recreation under "rpc_jid".
 */
package com.dalsalix.messenger.message.sendpanel.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.message.sendpanel.video.RecordVideoActivity;
import com.dalsalix.messenger.ui.BaseFrag;

import java.util.ArrayList;

import unnamed.ResourceIds;
import unnamed.TabHeader;

public class RecordVideoPluginInteractFragment extends BaseFrag implements TabHeader {
	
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
		// The jid is written before super runs, and both end up in the same outState bundle.
		super.onSaveInstanceState(outState);
	}

	@Override
	public String getTitle() {
		return getResources().getString(ResourceIds.StringRes.app_plugin_recordvideo);
	}

	@Override
	public Drawable getIcon() {
		return getResources().getDrawable(ResourceIds.DrawableRes.ic_app_panel_video_normal);
	}

	@Override
	public void setLabel(String label, boolean keepInfo) {
		this.jid = label;
		Intent intent = new Intent(getActivity(),RecordVideoActivity.class);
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
		messageContent.localPath = this.jid;
		messageContent.contentType = "image/url";
		messageContent.payload = imageUri;
		// pending carries the use_original_image flag that was read from the result.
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
