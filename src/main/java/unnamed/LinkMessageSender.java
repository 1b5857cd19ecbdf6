/*
 * A new message's String payload and the chat id held in localPath are passed to
 * sendPaymentNotice, with no emptiness check. A message with a stored localId is reloaded and
 * resent if it still exists. Both paths report to a fresh MessageSendCallback, not to a local
 * state-mapping callback.
 */
package unnamed;

import android.content.Context;

import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.message.MessageSendCallback;

public class LinkMessageSender implements MessageHandler
{
    private Context context;

    public LinkMessageSender(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent message)
    {
        if (message.localId == -1) {
            String chatId  = message.localPath;
            String content = (String) message.payload;

            ClientSession.rootNode.appManager.sendPaymentNotice(
                content, chatId, new MessageSendCallback());
        } else {
            ChatMessage pkt = ChatDatabase.messagePacketDao.getPacketById(message.localId);
            if (pkt != null) {
                ClientSession.rootNode.appManager.sendPacket(pkt, new MessageSendCallback());
            }
        }
    }
}
