/*
 * Base class for the chat message renderers, and the click and long-click listener they share.
 * Subclasses call bindPeerInfo from their bindView. It finds the peer info layout, sets the sender
 * id and, in group chats, the member name, then tags the avatar with the message and the id. A tap
 * on the avatar opens that user's profile. A long press in a group chat inserts an @-mention into
 * the input panel. forwardMessage and sendText are helpers for subclasses and callers.
 */
package com.dalsalix.messenger.message.frag;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.message.sendpanel.InputPanelFragment;
import com.dalsalix.messenger.selectPerson.SelectPersonAct;
import com.dalsalix.messenger.ui.ProfileAct;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import unnamed.ChatMessage;
import unnamed.ClientSession;
import unnamed.ContactEntry;
import unnamed.ContactUtils;
import unnamed.ResourceIds;
import unnamed.UserInfoCache;

public class MessageFragment extends Fragment
	implements View.OnClickListener, View.OnLongClickListener{

	/**
	 * Set on every bindPeerInfo call, so it holds the layout of the most recently bound message;
	 * onLongClick reads nicknames from it.
	 */
	private PeerInfoLayout peerInfoLayout;
	
	public void sendText(long localId, String type) {
		final MessageContent mc = new MessageContent();
		mc.contentType = type;
		// The cast keeps only the low 32 bits of the local id.
		mc.localId = (int)localId;

		// Each call renders on its own new thread, so separate calls run in no set order.
		new Thread(new Runnable() {

			@Override
			public void run() {
				MessageFragmentRegistry.renderMessage(mc);
			}
		}).start();
	}
	
	protected void bindPeerInfo(View v, ChatMessage message, int direction) {
		
		// The view may be the peer layout itself or contain it; if it is neither, nothing below
		// runs.
		if(v instanceof PeerInfoLayout){
			this.peerInfoLayout = (PeerInfoLayout) v;
		}else{
			this.peerInfoLayout = (PeerInfoLayout) v.findViewById(ResourceIds.id.peerinfolayout);
		}
		
		
		if(this.peerInfoLayout != null){
			
			ImageView avatarView = (ImageView) v.findViewById(ResourceIds.id.avatar);
			
			String bareJID = null;
			// Direction 1 is a received message: the sender id comes from the packet, and in group
			// chats the sender's member email becomes the name shown.
			if (direction == 1) {
				bareJID = message.packetBuilder.getSrcid(); 
				
				boolean isGroupChat =MessageFragmentRegistry.isGroupChat(message);
				TextView name_in_groupchat = (TextView) v.findViewById(ResourceIds.id.name_in_groupchat);
				if(isGroupChat && name_in_groupchat != null) {
					//显示用户名
					name_in_groupchat.setVisibility(View.VISIBLE);
					//从联系人中取群内显示的名称
					ContactEntry contactItem = ClientSession.rootNode.getNetwork().getMember(message.chatId, bareJID);
					if (contactItem != null && !TextUtils.isEmpty(contactItem.email)){
						String name = contactItem.email;
						peerInfoLayout.setGroupChatName(name);
					}
				}
				
				this.peerInfoLayout.setBareJID(bareJID, isGroupChat);
			} else {
				// Any other direction is treated as the user's own message and shows the current
				// user's id, never as a group member.
				bareJID = ClientSession.rootNode.currentUser.userBuilder.getJid();
				this.peerInfoLayout.setBareJID(bareJID, false);
			}
			

			
			// Listeners and tags are set only when an id is known; the message tag lets
			// onLongClick check for a group chat, and the plain tag holds the id.
			if (!TextUtils.isEmpty(bareJID)) {
				avatarView.setOnClickListener(this);
				avatarView.setOnLongClickListener(this);
				
				avatarView.setTag(ResourceIds.id.packet,message);
				avatarView.setTag(bareJID);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceIds.id.avatar) {
			String jid = (String) v.getTag();

			if(!TextUtils.isEmpty(jid)){
				Intent intent = new Intent(getActivity(),ProfileAct.class);
				intent.putExtra("self_jid", jid);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		
		if (v.getId() == ResourceIds.id.avatar) {
			final ChatMessage message = (ChatMessage) v.getTag(ResourceIds.id.packet);
			String jid = (String) v.getTag();
			
			// Mentions are offered only in group chats and never for the current user's own
			// avatar.
			if(MessageFragmentRegistry.isGroupChat(message) && !ClientSession.rootNode.currentUser.userBuilder.getJid().equals(jid)){
				InputPanelFragment inputPanelFragment = (InputPanelFragment) getActivity().getSupportFragmentManager()
						.findFragmentById(ResourceIds.id.operation_panel);
				if (inputPanelFragment != null && peerInfoLayout != null) {
					String name = "";
					name = peerInfoLayout.getNickname(jid);
					if (TextUtils.isEmpty(name)) {
						//昵称为空时依次从联系人、用户信息缓存中获取
						ContactEntry contactItem = ClientSession.rootNode.getNetwork().getMember(message.chatId, jid);
						if (contactItem != null && !TextUtils.isEmpty(contactItem.email)){
							name = contactItem.email;
						}

						if (TextUtils.isEmpty(name)) {
							name = UserInfoCache.getInstance().getDisplayName(jid);
							if (TextUtils.isEmpty(name)) {
								name = UserInfoCache.getInstance().resolveName(jid, false);
							}
						}
					}
					// The mention text and the name both end with an ideographic space (U+3000).
					inputPanelFragment.insertMention("@" + name + "　", name + "　", jid);
				}
			}
		}
		
		// The long press is always consumed, even when no mention is inserted.
		return true;
	}
	
	protected void forwardMessage(ChatMessage message){
		// The message status goes out as the transfer record id, the same value subclasses store
		// under the position tag.
		startActivity(new Intent(getActivity(),SelectPersonAct.class).putExtra("transferdbId", message.status)
				.putExtra("shareMsgType",3));
	}
}
