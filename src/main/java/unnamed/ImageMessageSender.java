/*
 * Sends image messages. For a new message, sendImage creates the packet with the image's size.
 * ImageUploadCallback then prepares the file, uploads it and rebuilds the packet body from the
 * returned thumbnail and image URLs. Finally it sends the packet on a new thread. When debugMode
 * is set, the file goes straight to uploadImage; otherwise its bytes are uploaded with a token
 * fetched by UploadTokenTask. Both routes post ProgressEvents. A successful upload stores the
 * thumbnail URL in pkt.sender, which is what lets a later resend skip the upload.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.MemoryUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageMessageSender implements MessageHandler
{
    private Context context;

    public ImageMessageSender(Context context)
    {
        this.context = context;
    }

    @Override
    public void handle(MessageContent message)
    {
        if (message.localId == -1) {
            String chatId = message.localPath;
            // The payload must be a Uri; its path is used both as the image path and as the
            // thumbnail path passed to sendImage.
            Uri uri   = (Uri) message.payload;
            String imagePath = uri.getPath();

            // message.pending becomes the compress flag. When it is true the source file is never
            // re-encoded, and the flag is also passed to uploadImage.
            MessageSender.SingleCallback callback =
                new ImageUploadCallback(chatId, imagePath, message.pending);

            // The width and height measured here are stored in the packet and later copied
            // unchanged into the rebuilt body.
            Point size = ImageUtils.getThumbnailOriginalSizeByUri(context, uri);
            int width  = size.x;
            int height = size.y;

            ClientSession.rootNode.appManager.sendImage(
                imagePath, imagePath, width, height, chatId, callback);
        } else {
            ChatMessage pkt = ChatDatabase.messagePacketDao.getPacketById(message.localId);
            if (pkt != null) {
                if (TextUtils.isEmpty(pkt.sender)) {
                    // The two-argument constructor leaves compress false, so on resend a large
                    // file is re-encoded again; the stored image URL serves as the local path.
                    ImageUploadCallback callback =
                        new ImageUploadCallback(pkt.chatId, pkt.getImgBody().getImgurl());
                    ClientSession.rootNode.appManager.sendPacketWithListener(pkt, callback);
                } else {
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
            if (count == 0) {
                pkt.sendState = ChatMessage.SendState.IMEMessagePacketSending;
            } else {
                if (done) {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                } else {
                    pkt.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                }
            }

            Events.UserChangedEvent event = new Events.UserChangedEvent();
            event.jid = pkt.packetBuilder.getDstid();
            EventBus.getDefault().post(event);
        }
    }

    class ImageUploadCallback implements MessageSender.SingleCallback
    {
        private String sourceUrl;
        private String localPath;
        /**
         * Defaults to false when the two-argument constructor is used.
         */
        private boolean compress;

        public ImageUploadCallback(String chatId, String localPath)
        {
            this.sourceUrl = chatId;
            this.localPath = localPath;
        }

        public ImageUploadCallback(String chatId, String localPath, boolean compress)
        {
            this.sourceUrl = chatId;
            this.localPath = localPath;
            this.compress  = compress;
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
                            // Both URLs come from optString, so a missing key becomes an empty
                            // string rather than an exception.
                            String thumbUrl = response.optString("thumbnailurl");
                            String imageUrl = response.optString("url");

                            PIMEMessage.BodyIMG.Builder body = PIMEMessage.BodyIMG.newBuilder();
                            body.setThumburl(thumbUrl);
                            body.setImgurl(imageUrl);
                            body.setWidth(pkt.getImgBody().getWidth());
                            body.setHeight(pkt.getImgBody().getHeight());
                            pkt.packetBuilder.setBody(body.build().toByteString());
                            // Setting sender to the thumbnail URL makes
                            // TextUtils.isEmpty(pkt.sender) false on a later resend, which sends
                            // the packet directly instead of uploading again.
                            pkt.sender = thumbUrl;

                            // The bytes the uploader hands back are cached in DiskCache under the
                            // image URL key.
                            DiskCache.getInstance().putBytes(imageUrl, data);

                            // The send runs on its own thread so this upload callback returns
                            // without waiting for it.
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
                            // An unparseable response only prints the trace; the packet is neither
                            // sent nor marked Failed.
                            ex.printStackTrace();
                        }
                    } else {
                        // A failed upload marks the packet Failed, saves it with a no-op listener
                        // and posts a UserChangedEvent so observers of the destination see the
                        // change.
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

            // outputFile starts as null and is assigned by one of the branches below. If an
            // IOException occurs before that, it stays null.
            Uri uri = Uri.fromFile(new File(localPath));
            File outputFile = null;
            final MediaUploader uploader = new MediaUploader();
            try {
                File sourceFile = new File(ImageUtils.getPathFromUri(context, uri));
                // Only files over 51200 bytes are re-encoded, and only when compress is false. For
                // example, a 30 KB file is uploaded unchanged, while a 200 KB file with compress
                // false goes through the bitmap path.
                if (!compress && sourceFile.length() > 50 * 1024) {
                    // If the bitmap cannot be produced, the source file is uploaded unchanged.
                    Bitmap bitmap = ImageUtils.getCompressBitmapByUri(context, uri, 640, 10000);
                    if (bitmap != null) {
                        outputFile = ImageUtils.getOutputMediaFile();
                        int bytes = MemoryUtil.getBitmapMemory(bitmap);
                        // only small bitmaps keep full quality
                        int quality = 100;
                        // Tracing the branches, quality stays 100 only when bytes is at most
                        // 81920; every larger value gets 70. So 81920 gives 100, 81921 gives 70,
                        // and 500000 gives 70.
                        if (bytes <= 80 * 1024 || bytes > 400 * 1024) {
                            if (bytes > 400 * 1024) {
                                quality = 70;
                            }
                        } else {
                            quality = 70;
                        }
                        byte[] bos = ImageUtils.bitmapToByteArray(bitmap, quality);
                        FileUtils.writeByteArrayToFile(outputFile, bos);
                        // The bitmap is recycled only after its encoded bytes are written, freeing
                        // its pixel memory.
                        bitmap.recycle();
                    } else {
                        outputFile = sourceFile;
                    }
                } else {
                    outputFile = sourceFile;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // debugMode chooses the route: a direct uploadImage on a new thread, or a token-based
            // byte upload.
            if (EnvManager.debugMode) {
                // Copied to a final local so the anonymous Runnable can capture it.
                final File inputFile = outputFile;
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ProgressFileEntity.PercentListener listener = new ProgressFileEntity.PercentListener()
                        {
                            @Override
                            public void onPercent(int percent)
                            {
                                ProgressEvent event = new ProgressEvent();
                                // The event's messageId is filled from pkt.status, and the percent
                                // is passed through as the uploader reports it.
                                event.messageId = pkt.status;
                                event.progress = percent;
                                EventBus.getDefault().post(event);
                            }
                        };
                        uploader.uploadImage(
                            ApiUrls.getInstance().getXsUploadUrl(),
                            sourceUrl,
                            inputFile,
                            compress,
                            listener,
                            uploadCallback
                        );
                    }
                }).start();
            } else {
                // The whole file is read into memory on the calling thread before the token is
                // requested.
                byte[] sourceData = FileUtils2.readFileBytes(outputFile.getPath());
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
                                    ProgressEvent event = new ProgressEvent();
                                    event.messageId = pkt.status;
                                    // The uploader reports a fraction, scaled here by 100 and
                                    // truncated by the int cast. For example, 0.426 becomes 42 and
                                    // 0.999 becomes 99.
                                    event.progress = (int)(percent * 100);
                                    EventBus.getDefault().post(event);
                                }
                            };
                            uploader.uploadBytes(sourceData, uploadUrl, token, key, listener2, uploadCallback);
                        } else {
                            // When no token is obtained, the upload callback's failure branch runs
                            // directly, which marks the packet Failed and saves it.
                            uploadCallback.block(false, sourceData, null);
                        }
                    }
                };

                // The token request runs on a new thread, so block returns before any upload
                // begins.
                Thread thread = new Thread(new UploadTokenTask(tokenCallback));
                thread.start();
            }
        }
    }
}
