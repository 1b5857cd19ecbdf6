/*
 * A new, non-empty String payload is sent through sendEmoticon with the chat id from localPath and
 * a null third argument; a null or empty payload is dropped silently. A message with a stored
 * localId is reloaded and resent if the packet exists. Both paths report to a fresh
 * MessageSendCallback.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.message.MessageSendCallback;

public class TextMessageSender implements MessageHandler
{
    private Context context;

    public TextMessageSender(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent message)
    {
        if (message.localId == -1) {
            String chatId = message.localPath;
            String text   = (String) message.payload;

            if (!TextUtils.isEmpty(text)) {
                ClientSession.rootNode.appManager.sendEmoticon(
                    text, chatId, null, new MessageSendCallback());
            }
        } else {
            ChatMessage pkt = ChatDatabase.messagePacketDao.getPacketById(message.localId);
            if (pkt != null) {
                ClientSession.rootNode.appManager.sendPacket(pkt, new MessageSendCallback());
            }
        }
    }
}
