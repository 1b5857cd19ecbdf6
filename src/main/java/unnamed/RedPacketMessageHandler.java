/*
 * Accepts red packet messages, but handle is empty, so a message routed here is dropped without
 * being sent.
 */
package unnamed;

import android.content.Context;

import com.dalsalix.messenger.message.MessageContent;

public class RedPacketMessageHandler implements MessageHandler
{
    public Context context;

    public RedPacketMessageHandler(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent message)
    {
    }
}
