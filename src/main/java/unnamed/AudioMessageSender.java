/*
 * Sends voice messages in two phases. First the packet is created, with an AudioUploadCallback
 * attached. That callback then uploads the audio file on a new thread; when the server answers
 * with a URL, it rewrites the packet body with that URL and the duration and sends the packet. A
 * localId of -1 marks a new message whose file path and duration come from a payload map. Any
 * other id reloads the stored packet and resends it, uploading again only when the packet's sender
 * is empty. SendResultCallback turns send progress into sendState and posts a UserChangedEvent for
 * the destination.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.utils.ImageUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioMessageSender implements MessageHandler
{
    private Context context;

    public AudioMessageSender(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent message)
    {
        if (message.localId == -1) {
            String path = "";
            int duration = 0;

            // The payload must be a HashMap of strings here; any other type throws
            // ClassCastException at this cast.
            @SuppressWarnings("unchecked")
            HashMap<String, String> map = (HashMap<String, String>) message.payload;
            if (map.containsKey("file_path")) {
                path = map.get("file_path");
            }
            String durationStr = "0";
            if (map.containsKey("duration")) {
                durationStr = map.get("duration");
            }
            // A missing duration key yields 0, but a present value that is not a decimal integer,
            // or is null, makes parseInt throw NumberFormatException before anything is sent.
            duration = Integer.parseInt(durationStr);

            // On this path localPath carries the chat id, and the same value becomes the
            // callback's first constructor argument.
            String chatId = message.localPath;

            MessageSender.SingleCallback callback =
                new AudioUploadCallback(message.localPath, path, duration);

            // sendAudio receives the callback, whose block gets the created packet and starts the
            // upload.
            ClientSession.rootNode.appManager.sendAudio(path, duration, chatId, callback);
        } else {
            ChatMessage pkt = ChatDatabase.messagePacketDao.getPacketById(message.localId);
            if (pkt != null) {
                if (TextUtils.isEmpty(pkt.sender)) {
                    // On resend, the stored body's file URL and time length stand in for the local
                    // path and duration used by the upload.
                    AudioUploadCallback callback =
                        new AudioUploadCallback(
                            pkt.chatId, pkt.getAudBody().getFileurl(),
                            pkt.getAudBody().getTimelength());
                    ClientSession.rootNode.appManager.sendPacketWithListener(pkt, callback);
                } else {
                    // A non-empty sender skips the upload and sends the stored packet as it is.
                    ClientSession.rootNode.appManager.sendPacketAndUpdate(pkt, new SendResultCallback());
                }
            }
        }
    }

    class SendResultCallback implements MessageSender.ResultCallback
    {
        @Override
        public void block(int count, boolean done, ChatMessage pkt, int status)
        {
            // count 0 means the send has just started, so the state is Sending whatever done
            // holds. After that, done picks Normal or Failed; for example, block(1, false, pkt, s)
            // marks the packet Failed.
            if (count == 0) {
                pkt.sendState = ChatMessage.SendState.IMEMessagePacketSending;
            } else {
                if (done) {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                } else {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                }
            }

            // The event is posted on every call, including the initial count 0 one, so observers
            // of that destination see each state change.
            Events.UserChangedEvent event = new Events.UserChangedEvent();
            event.jid = pkt.packetBuilder.getDstid();
            EventBus.getDefault().post(event);
        }
	}

    class AudioUploadCallback implements MessageSender.SingleCallback
    {
        /**
         * Despite its name, this holds the chat id given to the constructor; it is passed as the
         * second argument to uploadAudio.
         */
        private String sourceUrl;
        private String localPath;
        private int duration;

        public AudioUploadCallback(String chatId, String localPath, int duration)
        {
            this.sourceUrl = chatId;
            this.localPath = localPath;
            this.duration  = duration;
        }

        @Override
        public void block(final ChatMessage pkt)
        {
            final MediaUploader.ResultCallback callback = new MediaUploader.ResultCallback()
            {
                @Override
                public void block(boolean succeeded, byte[] data, String responseText)
                {
                    if (succeeded) {
                        try {
                            JSONObject response = new JSONObject(responseText);
                            // optString yields an empty string when "url" is absent, so a response
                            // without it still produces a body, just with an empty file URL.
                            String audioUrl = response.optString("url");
                            PIMEMessage.BodyAUD.Builder body = PIMEMessage.BodyAUD.newBuilder();
                            body.setFileurl(audioUrl);
                            body.setTimelength(duration);
                            // The packet body is replaced with the serialized BodyAUD before
                            // sending, so the receiver gets the uploaded URL and not the local
                            // file.
                            pkt.packetBuilder.setBody(body.build().toByteString());

                            ClientSession.rootNode.appManager.sendPacketAndUpdate(
                                pkt, new SendResultCallback());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // On a failed upload the packet is marked Failed and saved with a listener
                        // that does nothing on completion. The same UserChangedEvent as a finished
                        // send is then posted.
                        pkt.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                        MessagePacketDatabase.CompleteListener listener =
                            new MessagePacketDatabase.CompleteListener()
                            {
                                @Override
                                public void onComplete()
                                {
                                }
                            };
                        ChatDatabase.messagePacketDao.savePacket(pkt, listener);

                        Events.UserChangedEvent event = new Events.UserChangedEvent();
                        event.jid = pkt.packetBuilder.getDstid();
                        EventBus.getDefault().post(event);
                    }
                }
            };

            // The local path is wrapped in a file Uri and resolved back through ImageUtils; the
            // resulting path names the file to upload.
            Uri uri = Uri.fromFile(new File(localPath));
            String audioPath = ImageUtils.getPathFromUri(context, uri);
            final File audioFile = new File(audioPath);
            final MediaUploader uploader = new MediaUploader();

            // The upload runs on a new thread, so block returns without waiting for the network.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    uploader.uploadAudio(
                        ApiUrls.getInstance().getXsUploadUrl(),
                        sourceUrl, audioFile, callback);
                }
            }).start();
        }
    }
}
