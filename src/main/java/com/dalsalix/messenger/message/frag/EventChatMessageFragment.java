/*
 * Renders chat events exactly like group events, but registers under the "event/chat" type.
 */
package com.dalsalix.messenger.message.frag;

public class EventChatMessageFragment extends EventGroupChatMessageFragment {
	@Override
	public String getType() {
		return "event/chat";
	}
}
