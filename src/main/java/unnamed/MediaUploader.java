/*
 * Uploads media in three ways and reports every outcome through ResultCallback as a status, the
 * bytes involved and a description. Image, audio and JPEG uploads go over HTTP with recipient,
 * sender and type headers, wait for the response on the calling thread and return the JSON body.
 * File, byte and URL uploads go through the shared loader with a key and a token; an upload counts
 * as successful when the loader reports the same key, and the description is then the caller's
 * newUrl. uploadGroupAvatar chains these steps: bitmap to bytes, a token request on a new thread
 * pool, uploadBytes, a group update message, then a cache and database refresh and a Handler
 * message 419 that carries groupJID and a result flag.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import okhttp3.Response;

public class MediaUploader {

    public void uploadImage(String serverUrl, String toJid, File file, boolean isOrigin, ProgressFileEntity.PercentListener listener, ResultCallback callback) {
        // The whole file is read into memory first, and these bytes are passed back in every
        // outcome, failure included.
        byte[] temp = FileUtils2.readFileBytes(file.getPath());
        JSONObject json = null;

        try {
            Map<String, String> header = new HashMap<String, String>();
            header.put("x-xm-meta-toJid", toJid);
            header.put("Content-Type", "image/*");
            header.put("Authorization", "bearer ooxx_test");
            header.put("x-xm-meta-fromJid", ClientSession.rootNode.currentUser.userBuilder.getJid());
            header.put("Connection", "close");
            // The original-image flag header is sent only for originals.
            if (isOrigin)
                header.put("x-xs-org-img", "1");
            final Response resp = HttpUtils.uploadFile(serverUrl, file, "image/*", header, listener);
            // A null response or a status outside 200..299 counts as failure.
            boolean result = resp != null && resp.isSuccessful();
            if (result) {
                // The body must parse as JSON; if it does not, the catch reports failure.
                json = new JSONObject(resp.body().string());
                callback.block(true, temp, json.toString());
            } else {
                callback.block(false, temp, null);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            callback.block(false, temp, null);
        }
    }

    /**
     * Same flow as uploadImage, without the Connection: close header and without progress
     * reporting.
     */
    public void uploadAudio(String serverUrl, String toJid, File file, ResultCallback callback) {
        byte[] temp = FileUtils2.readFileBytes(file.getPath());
        JSONObject json = null;
        try {
            Map<String, String> header = new HashMap<String, String>();
            header.put("x-xm-meta-toJid", toJid);
            header.put("Content-Type", "audio/amr");
            header.put("Authorization", "bearer ooxx_test");
            header.put("x-xm-meta-fromJid", ClientSession.rootNode.currentUser.userBuilder.getJid());
            final Response resp = HttpUtils.uploadFile(serverUrl, file, "audio/amr", header, null);
            boolean result = resp != null && resp.isSuccessful();
            if (result) {
                json = new JSONObject(resp.body().string());
                callback.block(true, temp, json.toString());
            } else {
                callback.block(false, temp, null);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            callback.block(false, temp, null);
        }
    }


    public void uploadFile(File file, final String newUrl, final String key, String token, final ProgressListener2 progressListener, final ResultCallback callback) {
        final byte[] temp = FileUtils2.readFileBytes(file.getPath());
        ImageLoaderHolder.getLoader().upload(file, key, token, new UploadCallback() {
            @Override
            public void onUploaded(String s, UploadInfo uploadInfo, JSONObject jsonObject) {
                // Success is decided by the key the loader reports matching the requested key, and
                // the description returned is newUrl, not any server response.
                if (key.equals(s)) {
                    callback.block(true, temp, newUrl);

                } else {
                    callback.block(false, temp, null);
                }
            }
        }, new UploadRequest(null, null, true, new ProgressCallback() {
            @Override
            public void onProgress(String s, double v) {
                // Progress is forwarded only for the matching key and only when a listener was
                // given.
                if (s.equals(key) && progressListener != null) {
                    progressListener.progress(v);
                }
            }
        }, null
        ));
    }

    public void uploadBytes(final byte[] temp, final String newUrl, final String key, String token, final ProgressListener2 progressListener, final ResultCallback callback) {
        ImageLoaderHolder.getLoader().upload(temp, key, token, new UploadCallback() {
            @Override
            public void onUploaded(String s, UploadInfo uploadInfo, JSONObject jsonObject) {
                if (key.equals(s)) {
                    callback.block(true, temp, newUrl);

                } else {
                    callback.block(false, temp, null);
                }
            }
        }, new UploadRequest(null, null, true, new ProgressCallback() {
            @Override
            public void onProgress(String s, double v) {
                if (s.equals(key) && progressListener != null) {
                    progressListener.progress(v);
                }
            }
        }, null
        ));
    }


    public void uploadByUrl(String serverUrl, final String newUrl, final String key, String token, final ProgressListener2 progressListener, final ResultCallback callback) {
        // The serverUrl string itself is handed to the loader instead of bytes or a file, so both
        // outcomes report null data.
        ImageLoaderHolder.getLoader().upload(serverUrl, key, token, new UploadCallback() {
            @Override
            public void onUploaded(String s, UploadInfo uploadInfo, JSONObject jsonObject) {
                if (key.equals(s)) {
                    callback.block(true, null, newUrl);

                } else {
                    callback.block(false, null, null);
                }
            }
        }, new UploadRequest(null, null, true, new ProgressCallback() {
            @Override
            public void onProgress(String s, double v) {
                if (s.equals(key) && progressListener != null) {
                    progressListener.progress(v);
                }
            }
        }, null
        ));
    }


    /**
     * Unlike the other header-based uploads, an exception here is only printed and the callback is
     * not called.
     */
    public void uploadJpeg(String serverUrl, String toJid, byte[] data, ResultCallback callback) {
        try {
            Map<String, String> header = new HashMap<String, String>();
            header.put("x-xm-meta-toJid", toJid);
            header.put("Content-Type", "image/jpeg");
            header.put("Authorization", "bearer ooxx_test");
            header.put("x-xm-meta-fromJid", ClientSession.rootNode.currentUser.userBuilder.getJid());
            header.put("Connection", "close");

            final Response resp = HttpUtils.uploadBytes(serverUrl, data, "image/jpeg", header, null);
            boolean result = resp != null && resp.isSuccessful();
            if (result) {
                JSONObject json = new JSONObject(resp.body().string());
                callback.block(true, data, json.toString());
            } else
                callback.block(false, data, null);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void uploadGroupAvatar(final Handler handler, Bitmap bitmap, final String groupJID) {
        // A null bitmap returns without notifying the handler.
        if (bitmap == null) {
            return;
        }

        final byte[] result = FileUtils2.bitmapToBytes(bitmap, 100);
        ResultCallback task = new ResultCallback() {
            @Override
            public void block(boolean status, byte[] data, String url) {
                try {
                    Logger2.print("上传群拼接头像成功，返回头像地址，加载更新群头像设置");
                    // status is not read; the description is parsed as JSON and its url field
                    // becomes the new avatar, so any parse failure ends in the catch branch, which
                    // reports false to the handler.
                    JSONObject obj = new JSONObject(url);
                    final String bigUrl = obj.optString("url");
                    PIMEGroup.Group.Builder gi = PIMEGroup.Group.newBuilder();
                    gi.setBigAvatar(bigUrl);//只修改群头像
                    SendPacketCallback callback = new SendPacketCallback() {
                        @Override
                        public void onSendPacketResponse(int cid, ChatMessage msg, PIMEMessage.SendPacketRspOrBuilder body) {
                            // A ret of 0 means the update was accepted: a cached group is rebuilt
                            // with the new avatar, stored and saved, while a group that is not
                            // cached is removed from the network cache.
                            if (body != null && body.getRet() == 0) {
                                GroupInfo gg = ClientSession.rootNode.getNetwork().getCachedGroup(groupJID);
                                if (gg != null) {
                                    PIMEGroup.Group.Builder group = PIMEGroup.Group.newBuilder(gg.detail.getGroup());
                                    group.setBigAvatar(bigUrl);
                                    ClientSession.rootNode.getNetwork().updateGroup(group.build());
                                    ChatDatabase.groupNoticeDao.saveGroup(ClientSession.rootNode.getNetwork().getCachedGroup(groupJID));
                                } else {
                                    ClientSession.rootNode.getNetwork().removeGroup(groupJID);
                                }
                                if (handler != null) {
                                    Message msgToHandler = handler.obtainMessage(419);
                                    Bundle b = new Bundle();
                                    b.putString("groupJID", groupJID);
                                    b.putBoolean("result", true);
                                    msgToHandler.setData(b);
                                    handler.sendMessage(msgToHandler);
                                }
                            } else {
                                if (handler != null) {
                                    Message msgToHandler = handler.obtainMessage(419);
                                    Bundle b = new Bundle();
                                    b.putString("groupJID", groupJID);
                                    b.putBoolean("result", false);
                                    msgToHandler.setData(b);
                                    handler.sendMessage(msgToHandler);
                                }
                            }
                        }
                    };
                    // 419 is also the cid passed with the update, matching the handler message
                    // code.
                    ClientSession.rootNode.friendManager.sendGroupUpdate(groupJID, gi, 419, callback);
                } catch (Exception exp) {
                    exp.printStackTrace();
                    if (handler != null) {
                        Message msgToHandler = handler.obtainMessage(419);
                        Bundle b = new Bundle();
                        b.putString("groupJID", groupJID);
                        b.putBoolean("result", false);
                        msgToHandler.setData(b);
                        handler.sendMessage(msgToHandler);
                    }
                }
            }
        };
        UploadTokenTask2.Callback tokenTask = new UploadTokenTask2.Callback() {
            @Override
            public void onResult(boolean success, String key, String token, String url) {
                // If the token request fails, nothing further happens and the handler is never
                // notified.
                if (success) {
                    MediaUploader.this.uploadBytes(result, url, key, token, null, task);
                }
            }
        };
        // A new pool is created on each call, and only the one token task is submitted to it.
        ExecutorService service = Executors.newFixedThreadPool(30);
        Runnable runnable = new UploadTokenTask2(tokenTask);
        service.execute(runnable);
    }

    /**
     * des holds the server JSON or the given newUrl on success, and null on failure; data is null
     * for URL uploads.
     */
    public static interface ResultCallback {
        void block(boolean status, byte[] data, String des);
    }

    public static interface ProgressListener2 {
        void progress(double percent);
    }

}
