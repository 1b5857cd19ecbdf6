/*
 * Sends video messages in two phases. First sendVideo creates the packet from the payload's file
 * path and duration. Then VideoUploadCallback fetches an upload token on a new thread and uploads
 * the local file by path. When the server returns a URL, it rewrites the packet body with that URL
 * and the duration and sends it on another new thread. A localId of -1 marks a new message;
 * otherwise the stored packet is reloaded, uploaded again when its sender is empty, or sent
 * directly. A failed upload or token request marks the packet Failed, saves it and posts a
 * UserChangedEvent.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageContent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoMessageSender implements MessageHandler
{
    private Context context;

    public VideoMessageSender(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent message)
    {
        if (message.localId == -1) {
            String path = "";
            int duration = 0;

            @SuppressWarnings("unchecked")
            HashMap<String, String> map = (HashMap<String, String>) message.payload;
            if (map.containsKey("file_path")) {
                path = map.get("file_path");
            }
            String durationStr = "0";
            if (map.containsKey("duration")) {
                durationStr = map.get("duration");
            }
            // A missing duration key gives 0, but a non-numeric or null value makes parseInt throw
            // NumberFormatException before sendVideo is reached.
            duration = Integer.parseInt(durationStr);

            // localPath carries the chat id on this path, and it is also the callback's first
            // constructor argument.
            String chatId = message.localPath;

            MessageSender.SingleCallback callback =
                new VideoUploadCallback(message.localPath, path, duration);

            ClientSession.rootNode.appManager.sendVideo(path, duration, chatId, callback);
        } else {
            ChatMessage pkt = ChatDatabase.messagePacketDao.getPacketById(message.localId);
            if (pkt != null) {
                if (TextUtils.isEmpty(pkt.sender)) {
                    // On resend, the stored video URL becomes the path handed to uploadByUrl,
                    // together with the stored time length.
                    VideoUploadCallback callback =
                        new VideoUploadCallback(
                            pkt.chatId, pkt.getVideoBody().getVideourl(),
                            pkt.getVideoBody().getTimelength());
                    ClientSession.rootNode.appManager.sendPacketWithListener(pkt, callback);
                } else {
                    // A non-empty sender sends the stored packet without a new upload.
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
            // Report (0, any) sets Sending; after that, done chooses Normal or Failed. For
            // example, (1, false) gives Failed.
            if (count == 0) {
                pkt.sendState = ChatMessage.SendState.IMEMessagePacketSending;
            } else {
                if (done) {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                } else {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                }
            }

            // Posted on every report, so observers of the destination id see each state, including
            // Sending.
            Events.UserChangedEvent event = new Events.UserChangedEvent();
            event.jid = pkt.packetBuilder.getDstid();
            EventBus.getDefault().post(event);
        }
    }

    class VideoUploadCallback implements MessageSender.SingleCallback
    {
        private String sourceUrl;
        private String localPath;
        private int duration;

        public VideoUploadCallback(String chatId, String localPath, int duration)
        {
            this.sourceUrl = chatId;
            this.localPath = localPath;
            this.duration  = duration;
        }

        @Override
        public void block(final ChatMessage pkt)
        {
            final MediaUploader.ResultCallback uploadCallback = new MediaUploader.ResultCallback()
            {
                @Override
                public void block(boolean succeeded, byte[] data, String responseText)
                {
                    if (succeeded) {
                        try {
                            JSONObject response = new JSONObject(responseText);
                            // optString returns an empty string when "url" is missing, so the body
                            // is still built, with an empty video URL.
                            String videoUrl = response.optString("url");
                            PIMEMessage.BodyVIDEO.Builder body = PIMEMessage.BodyVIDEO.newBuilder();
                            body.setVideourl(videoUrl);
                            body.setTimelength(duration);
                            // The body is replaced with the serialized BodyVIDEO so the sent
                            // packet carries the uploaded URL and the duration.
                            pkt.packetBuilder.setBody(body.build().toByteString());

                            // The send runs on its own thread, so the upload callback returns at
                            // once.
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ClientSession.rootNode.appManager.sendPacketAndUpdate(
                                        pkt, new SendResultCallback());
                                }
                            }).start();
                        } catch (JSONException ex) {
                            // A malformed response only prints the trace; the packet is neither
                            // sent nor marked Failed.
                            ex.printStackTrace();
                        }
                    } else {
                        // A failed upload marks the packet Failed, saves it with a listener that
                        // does nothing, and posts a UserChangedEvent.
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

            final MediaUploader uploader = new MediaUploader();
            UploadTokenTask.TokenCallback tokenCallback = new UploadTokenTask.TokenCallback()
            {
                @Override
                public void backToken(boolean succeeded, String token, String key, String uploadUrl)
                {
                    if (succeeded) {
                        MediaUploader.ProgressListener2 listener2 = new MediaUploader.ProgressListener2()
                        {
                            @Override
                            public void progress(double percent)
                            {
                            }
                        };
                        // The file is uploaded by its local path, using the token, key and URL
                        // that UploadTokenTask returned.
                        uploader.uploadByUrl(localPath, uploadUrl, token, key, listener2, uploadCallback);
                    } else {
                        // A failed token request is routed into the upload failure branch with
                        // null data and response, so the packet ends up Failed and saved.
                        uploadCallback.block(false, null, null);
                    }
                }
            };

            // The token task runs on a new thread, so block returns before either the token or the
            // upload completes.
            Thread thread = new Thread(new UploadTokenTask(tokenCallback));
            thread.start();
        }
    }
}
