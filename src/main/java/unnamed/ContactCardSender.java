/*
 * Sends location messages. A new message (localId -1) is cast to LocationContent, and its
 * coordinates, address and place name go to sendLocation along with the chat id held in localPath.
 * Any other id reloads the stored packet and resends it; nothing happens if no packet with that id
 * exists. SendResultCallback maps each send report to sendState and posts a UserChangedEvent for
 * the destination.
 */
package unnamed;

import android.content.Context;

import com.dalsalix.messenger.message.MessageContent;

public class ContactCardSender implements MessageHandler
{
    private Context context;

    public ContactCardSender(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent message)
    {
        if (message.localId == -1) {
            // The message itself, not its payload, must be a LocationContent; any other subclass
            // throws ClassCastException here.
            MessageContent.LocationContent locationContent = (MessageContent.LocationContent) message;

            ClientSession.rootNode.appManager.sendLocation(
                locationContent.localPath,
                locationContent.latitude,
                locationContent.longitude,
                locationContent.address,
                locationContent.placeName,
                new SendResultCallback());
        } else {
            ChatMessage pkt = ChatDatabase.messagePacketDao.getPacketById(message.localId);
            if (pkt != null) {
                // A resend reuses the packet's stored body as it is; the location fields are not
                // read again.
                ClientSession.rootNode.appManager.sendPacket(pkt, new SendResultCallback());
            }
        }
    }

    class SendResultCallback implements MessageSender.ResultCallback
    {
        @Override
        public void block(int count, boolean done, ChatMessage pkt, int status)
        {
            // The first report (count 0) sets Sending; later reports set Normal when done is true
            // and Failed otherwise.
            if (count == 0) {
                pkt.sendState = ChatMessage.SendState.IMEMessagePacketSending;
            } else {
                if (done) {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                } else {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                }
            }

            // The event is posted after every report, so listeners see the Sending state as well
            // as the final one.
            Events.UserChangedEvent event = new Events.UserChangedEvent();
            event.jid = pkt.packetBuilder.getDstid();
            EventBus.getDefault().post(event);
        }
    }
}
