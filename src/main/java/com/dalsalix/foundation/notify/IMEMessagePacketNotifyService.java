/*
 * Handles new message packets the server pushes under method "1.1". Each packet is parsed into a
 * ChatMessage, given the id of the chat it belongs to, and queued on the session's root node. A
 * MessageResult is then posted on the session handle to every registered receiver. The current
 * user must already be loaded, since the sender is compared with that user's jid.
 */
package com.dalsalix.foundation.notify;

import unnamed.AppState;
import unnamed.ChatMessage;
import unnamed.ClientSession;
import unnamed.Events;
import unnamed.PacketSender;
import unnamed.RpcMethod;
import unnamed.ServerNotifyService;

/**
 * 服务器推送的新消息包（PIMEMessage.Packet）：交给消息处理并通知界面和通知栏
 */
public class IMEMessagePacketNotifyService extends ServerNotifyService {

    /**
     * The method name the server pushes a stored packet under.
     */
    public static final String METHOD = "1.1";

    @RpcMethod(name = METHOD)
    public byte[] onPacket(byte[] data, PacketSender sender) throws Exception {
        ChatMessage message = new ChatMessage();
        message.packetBuilder.mergeFrom(data);
        String selfJid = ClientSession.rootNode.currentUser.userBuilder.getJid();
        // The chat is keyed by the other side. A packet sent from this account, such as one from
        // another device, or a packet of type 1 is keyed by its destination id. Any other packet
        // is keyed by its sender id. So a friend's message to me is keyed by the friend's id, and
        // my message to the friend is keyed by the friend's id too.
        message.chatId = selfJid.equals(message.packetBuilder.getSrcid()) || message.packetBuilder.getPackettype() == 1
                ? message.packetBuilder.getDstid() : message.packetBuilder.getSrcid();
        ClientSession.rootNode.addTask(message);
        Events.MessageResult result = new Events.MessageResult();
        result.message = message;
        // The event goes out on the session handle. The activities registered there, for example
        // BaseActivity2 subclasses from onStart, receive the new message.
        AppState.getSessionHandle().post(result);
        return null;
    }
}
