/*
 * Renders markup text messages in the plain-text layout it inherits. bindView unescapes the stored
 * text, formats it with TextFormatter and makes its links clickable. It then stores the message in
 * a tag on the content view for the long-press handler. A long press opens an operation dialog
 * that copies the text to the clipboard or forwards the message.
 */
package com.dalsalix.messenger.message.frag;
import com.dalsalix.messenger.utils.EscapeUnescape;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.widget.LinkTextView;

import unnamed.ChatMessage;
import unnamed.MessageOperationDialog;
import unnamed.ResourceIds;
import unnamed.TextFormatter;

public class MarkupMessageFragment extends PlainTextMessageFragment {

	@Override
	public String getType() {
		return "text/markup";
	}

	@Override
	public void bindView(View v, ChatMessage message, int direction) {
		super.bindPeerInfo(v, message, direction);
		LinkTextView tv = (LinkTextView) v.findViewById(ResourceIds.id.content);
		// Text is unescaped before formatting, but the clipboard later copies the stored text as
		// received, before unescaping.
		String txt=EscapeUnescape.unescape(message.getTxtBody().getText());
		
		tv.setText(new TextFormatter(getActivity()).format(txt));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		tv.setTag(ResourceIds.id.packet, message);
		tv.setOnLongClickListener(this);
	}

	@Override
	public boolean onLongClick(View v) {
		// The inherited long-click handler runs before this menu is built.
		super.onLongClick(v);
		if (v.getId() == ResourceIds.id.content) {
			Fragment f = getFragmentManager().findFragmentById(ResourceIds.id.list);
			if (f instanceof MessageListFragment) {
				final ChatMessage message = (ChatMessage) v.getTag(ResourceIds.id.packet);
				String[]items=getActivity().getResources().getStringArray(ResourceIds.array.message_text_items);
				MessageOperationDialog dialog=new	MessageOperationDialog(getActivity(), ResourceIds.style.msgDialog);
				
				dialog.setItems(items,new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 copies the text and index 1 forwards the message; other entries
						// do nothing.
						switch(which){
						case 0:
							
							ClipboardManager c = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
							c.setText(message.getTxtBody().getText());
							break;
						case 1:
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
		return true;
	}

}
