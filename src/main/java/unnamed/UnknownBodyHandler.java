/*
 * Rejects every message: handle always throws IllegalArgumentException, so a caller that routes an
 * unrecognised body type here sees the failure instead of a silent drop.
 */
package unnamed;

import android.content.Context;

import com.dalsalix.messenger.message.MessageContent;

public class UnknownBodyHandler implements MessageHandler
{
    private Context context;

    public UnknownBodyHandler(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent content)
    {
        throw new IllegalArgumentException("Can't send message with unkonwn body type");
    }
}
