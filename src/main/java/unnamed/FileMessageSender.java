/*
 * A new message's String payload, the chat id held in localPath and the message's urls are passed
 * to sendText; a null or empty payload sends nothing at all. A message with a stored localId is
 * instead reloaded and resent if the packet still exists. Each send reports through
 * SendResultCallback, which sets sendState and posts a UserChangedEvent. CompatMessageHandler
 * inherits all of this.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.dalsalix.messenger.message.MessageContent;

public class FileMessageSender implements MessageHandler
{
    private Context context;

    public FileMessageSender(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent message)
    {
        if (message.localId == -1) {
            String chatId = message.localPath;
            // The payload must be a String (or null), otherwise the cast throws
            // ClassCastException.
            String path   = (String) message.payload;

            if (!TextUtils.isEmpty(path)) {
                ClientSession.rootNode.appManager.sendText(
                    path, chatId, message.urls, new SendResultCallback());
            }
        } else {
            ChatMessage pkt = ChatDatabase.messagePacketDao.getPacketById(message.localId);
            if (pkt != null) {
                ClientSession.rootNode.appManager.sendPacket(pkt, new SendResultCallback());
            }
        }
    }

    class SendResultCallback implements MessageSender.ResultCallback
    {
        @Override
        public void block(int count, boolean done, ChatMessage pkt, int status)
        {
            // count 0 sets Sending; later reports choose Normal or Failed from done. For example,
            // (2, true) gives Normal.
            if (count == 0) {
                pkt.sendState = ChatMessage.SendState.IMEMessagePacketSending;
            } else {
                if (done) {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                } else {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                }
            }

            // Posted on every report, including the first one, for the packet's destination id.
            Events.UserChangedEvent event = new Events.UserChangedEvent();
            event.jid = pkt.packetBuilder.getDstid();
            EventBus.getDefault().post(event);
        }
    }
}
