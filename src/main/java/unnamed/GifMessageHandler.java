/*
 * Accepts GIF messages, but handle is empty, so a message passed here is silently dropped.
 */
package unnamed;

import android.content.Context;

import com.dalsalix.messenger.message.MessageContent;

public class GifMessageHandler implements MessageHandler{

    public Context context;
    public GifMessageHandler(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent message) {
    }
}
