/*
 * Sets a message's send state from a send result, then posts a UserChangedEvent carrying the
 * destination id, which MessageListFragment matches against its conversation to redraw the rows.
 */
package com.dalsalix.messenger.message;

import unnamed.AppState;
import unnamed.ChatMessage;
import unnamed.Events;
import unnamed.MessageSender;

public class MessageSendCallback implements MessageSender.ResultCallback {
    @Override
    public void block(int messageSeq, boolean success, ChatMessage message, int cts) {
        // A sequence of 0 marks the message as still sending, whatever success says.
        if (messageSeq == 0) {
            message.sendState = ChatMessage.SendState.IMEMessagePacketSending;
        } else if (success) {
            message.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
        } else {
            message.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
        }

        Events.UserChangedEvent event = new Events.UserChangedEvent();
        event.jid = message.packetBuilder.getDstid();
        AppState.getSessionHandle().post(event);
    }
}
