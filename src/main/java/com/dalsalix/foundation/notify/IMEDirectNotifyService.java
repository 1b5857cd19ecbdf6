/*
 * Handles packets the server pushes to this one device under method "1.2". Each packet is parsed
 * into a ChatMessage and first offered to KickoffManager. Only when KickoffManager does not take
 * it is the message keyed by its sender and queued on the session's root node as an ordinary task.
 */
package com.dalsalix.foundation.notify;

import com.dalsalix.messenger.utils.KickoffManager;

import unnamed.ChatMessage;
import unnamed.ClientSession;
import unnamed.PacketSender;
import unnamed.RpcMethod;
import unnamed.ServerNotifyService;

/**
 * 服务器直接下发给本设备的包（如踢人通知，bodytype 501）：踢人的交给KickoffManager，其余交给消息处理
 */
public class IMEDirectNotifyService extends ServerNotifyService {

    /**
     * The method name the server pushes a packet for this device only under.
     */
    public static final String METHOD = "1.2";

    @RpcMethod(name = METHOD)
    public byte[] onDirect(byte[] data, PacketSender sender) throws Exception {
        ChatMessage message = new ChatMessage();
        message.packetBuilder.mergeFrom(data);
        // A true result means KickoffManager handled the packet, and then it goes no further.
        if (!KickoffManager.INSTANCE.kickoffByRPC(message)) {
            // The chat is keyed by the sender's id, whatever the packet's type.
            message.chatId = message.packetBuilder.getSrcid();
            ClientSession.rootNode.addTask(message);
        }
        return null;
    }
}
