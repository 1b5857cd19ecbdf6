/*
 * Contract the message-type handlers implement: handle takes one MessageContent to send or resend.
 */
package unnamed;

import com.dalsalix.messenger.message.MessageContent;

public interface MessageHandler
{
    public void handle(MessageContent content);
}
