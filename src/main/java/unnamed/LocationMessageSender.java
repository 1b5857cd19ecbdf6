/*
 * Sends a new message through sendContactCard, passing the payload's summary and title as lat and
 * lon together with the chat id held in localPath. Any other message is reloaded by localId and
 * resent when the packet exists. SendResultCallback sets sendState from each report and posts a
 * UserChangedEvent for the destination.
 */
package unnamed;

import android.content.Context;

import com.dalsalix.messenger.message.ContentInfo;
import com.dalsalix.messenger.message.MessageContent;

public class LocationMessageSender implements MessageHandler
{
    private Context context;

    public LocationMessageSender(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent message)
    {
        if (message.localId == -1) {
            String chatId = message.localPath;
            // The payload must be a ContentInfo; any other type throws ClassCastException here.
            ContentInfo body = (ContentInfo) message.payload;

            // summary fills the first argument and title the second, in that order; swapping them
            // changes what sendContactCard receives.
            String lat = body.getSummary();
            String lon = body.getTitle();

            ClientSession.rootNode.appManager.sendContactCard(
                lat, lon, chatId, new SendResultCallback());
        } else {
            ChatMessage pkt = ChatDatabase.messagePacketDao.getPacketById(message.localId);
            if (pkt != null) {
                // A resend uses the stored packet's body; the ContentInfo is not read again.
                ClientSession.rootNode.appManager.sendPacket(pkt, new SendResultCallback());
            }
        }
    }

    class SendResultCallback implements MessageSender.ResultCallback
    {
        @Override
        public void block(int count, boolean done, ChatMessage pkt, int status)
        {
            // Report (0, any) sets Sending; (n>0, true) sets Normal; (n>0, false) sets Failed.
            if (count == 0) {
                pkt.sendState = ChatMessage.SendState.IMEMessagePacketSending;
            } else {
                if (done) {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                } else {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                }
            }

            // The event goes out after every report, keyed by the packet's destination id.
            Events.UserChangedEvent event = new Events.UserChangedEvent();
            event.jid = pkt.packetBuilder.getDstid();
            EventBus.getDefault().post(event);
        }
    }
}
