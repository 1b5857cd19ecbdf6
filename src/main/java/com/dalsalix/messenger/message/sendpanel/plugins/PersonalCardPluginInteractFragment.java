/*
 * The personal card entry of the send panel. setLabel stores the jid and starts SelectVCardAct for
 * a result, using the request code from setIconResource. A matching OK result must carry a
 * serializable ContentInfo under "personal_card_info". sendCard wraps it with the jid in a
 * MessageContent of type "card/personal" and renders it on a new thread, and without that key
 * nothing is sent.
 */
package com.dalsalix.messenger.message.sendpanel.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.dalsalix.messenger.message.ContentInfo;
import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.ui.group.addmember.SelectVCardAct;

import unnamed.ResourceIds;
import unnamed.TabHeader;

public class PersonalCardPluginInteractFragment extends BaseFrag implements TabHeader {
	
	protected String jid;
	/**
	 * This stays zero until setIconResource is called, so that call must come before setLabel for
	 * the result to match.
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
		return getResources().getString(ResourceIds.StringRes.app_plugin_personal_card);
	}

	@Override
	public Drawable getIcon() {
		return getResources().getDrawable(ResourceIds.DrawableRes.ic_app_panel_personal_card_normal);
	}

	@Override
	public void setLabel(String label, boolean keepInfo) {
		this.jid = label;
		startActivityForResult(new Intent(getActivity(), SelectVCardAct.class), requestCode);
	}

	@Override
	public void setIconResource(int iconRequestCode) {
		this.requestCode = iconRequestCode;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == this.requestCode && resultCode == Activity.RESULT_OK){
			// This needs a non-null intent that has extras, because getExtras returns null when
			// there are none, and containsKey would then throw.
			Bundle bundle = data.getExtras();
			if(bundle.containsKey("personal_card_info")){
				ContentInfo inf = (ContentInfo) bundle.getSerializable("personal_card_info");
				sendCard(inf);
			}
		}
	}
	
	
	private void sendCard(ContentInfo cardInfo){
		final MessageContent messageContent;
		messageContent = new MessageContent();
		messageContent.localPath = this.jid;
		messageContent.payload = cardInfo;
		messageContent.contentType = "card/personal";
		// renderMessage runs off the thread that called onActivityResult, which is the main
		// thread.
		Thread null_pt = new Thread(new Runnable() {
			
			@Override
			public void run() {
				MessageFragmentRegistry.renderMessage(messageContent);
			}
		});
		null_pt.start();
	}

}
