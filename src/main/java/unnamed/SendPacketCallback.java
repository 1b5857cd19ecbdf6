package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

/**
 * Callback of sending packet to server
 */
public interface SendPacketCallback {

    /**
     * Response from send packet
     * @param errCode The error code
     * @param so The message that was sent
     * @param sendPacketRsp The SendPacketRsp from the server
     */
    void onSendPacketResponse(int errCode,
                                      ChatMessage so,
                                      PIMEMessage.SendPacketRspOrBuilder sendPacketRsp);
}
