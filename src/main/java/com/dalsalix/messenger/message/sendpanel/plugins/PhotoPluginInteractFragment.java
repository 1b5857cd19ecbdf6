/*
 * The photo entry of the send panel and the base of the camera entry. setLabel stores the jid and
 * starts an ACTION_PICK for images, limited to this app's own package, with the request code from
 * setIconResource. A matching OK result carries a URI list under EXTRA_STREAM and a
 * "use_original_image" flag, and each URI is passed to sendImage on a background thread, 800 ms
 * apart. sendImage builds an "image/url" MessageContent and renders it on a further thread, and
 * jid and sendImage are protected so subclasses can reuse them.
 */
package com.dalsalix.messenger.message.sendpanel.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.ui.BaseFrag;

import java.util.ArrayList;

import unnamed.ResourceIds;
import unnamed.TabHeader;

public class PhotoPluginInteractFragment extends BaseFrag implements TabHeader {
	
	protected String jid;
	/**
	 * This field is private, so a subclass keeps its own request code.
	 */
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
		return getResources().getString(ResourceIds.StringRes.app_plugin_photo);
	}

	@Override
	public Drawable getIcon() {
		return getResources().getDrawable(ResourceIds.DrawableRes.ic_app_panel_photo_normal);
	}

	@Override
	public void setLabel(String label, boolean keepInfo) {
		this.jid = label;
		Intent intent = new Intent(Intent.ACTION_PICK);
		// setPackage keeps the pick inside this app, so only a picker activity in this package can
		// answer.
		intent.setPackage(getActivity().getPackageName());
		intent.setType("image/*");
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void setIconResource(int iconRequestCode) {
		this.requestCode = iconRequestCode;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == this.requestCode && resultCode == Activity.RESULT_OK){
			final ArrayList<Uri> uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// The flag defaults to false when the picker leaves it out, and it is passed to
			// sendImage, which stores it in pending.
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
		messageContent.pending = useOriginal;
		// Each message gets its own thread, so the caller does not wait for rendering, and
		// messages sent one after another may render at the same time.
		Thread null_pt = new Thread(new Runnable() {
			
			@Override
			public void run() {
				MessageFragmentRegistry.renderMessage(messageContent);
			}
		});
		null_pt.start();
	}

}
