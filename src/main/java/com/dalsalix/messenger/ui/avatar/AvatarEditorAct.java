/*
 * Shows the current user's avatar at full size and lets the user replace it with a new picture.
 * The title bar's right button opens a source dialog that starts the camera (request code 0) or a
 * gallery picker (request code 1). onActivityResult then tries to start a crop activity (request
 * code 2) and otherwise uploads the picture directly; a crop result is uploaded in turn. The
 * upload and the server registration run on worker threads and report to the handler, which shows
 * a toast, writes the new URLs into the cached user record and reloads the photo. outputUri is
 * shared by the camera intent, the crop intent and result handling, and it is set each time a
 * source is chosen.
 */
package com.dalsalix.messenger.ui.avatar;
import unnamed.ChatDatabase;
import unnamed.EnvManager;
import unnamed.PictureSourceDialog;
import unnamed.StringUtil;

import android.content.Intent;
import unnamed.ClientSession;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.ToastAlone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.MediaUploader;
import unnamed.ApiUrls;
import unnamed.ResourceIds;
import unnamed.DiskCache;
import unnamed.UploadTokenTask;
import unnamed.UserInfoCache;
import unnamed.UserInfo2;
import unnamed.ImageLoader;
import unnamed.ImageLoadListener;
import unnamed.FileUtils2;
import unnamed.HttpUtils;
import unnamed.AppComponents;

public class AvatarEditorAct extends BaseAct {
    /**
     * URL of the full-size avatar. It starts from the "photo_url" extra, is replaced after a
     * successful upload, and is what loadPhoto and the network cache write read.
     */
    private String photoUrl;
    /**
     * Bitmap decoded from the disk cache, kept so onDestroy can recycle it.
     */
    private Bitmap currentBitmap; //当前图像
    private PhotoView photoView;
    private ImageView thumbnailView;
    private PictureSourceDialog pickerDialog;
    /**
     * Rebuilt on every source choice and may be null. It is the camera's output target and the
     * crop's output target, and it is read back in onActivityResult.
     */
    private Uri outputUri;
    TitleBarLayout titleBar;

    /**
     * Created with the activity, so worker threads post here to touch views. Code 0 means the
     * upload was registered, and its data bundle carries photoUrl and thumbUrl. Code 1 means the
     * server rejected the registration. Code 2 carries a thumbnail Bitmap in obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastAlone.showToast(AvatarEditorAct.this,"上传头像成功");
                    // The field is updated before loadPhoto so the reload uses the new URL. The
                    // upload thread already cached the uploaded bytes under this URL, so loadPhoto
                    // can usually decode them from disk instead of fetching.
                    photoUrl = msg.getData().getString("photoUrl");
                    String thumbUrl = msg.getData().getString("thumbUrl");
                    saveAvatarUrls(photoUrl, thumbUrl);
                    loadPhoto();
                    break;
                case 1:
                    ToastAlone.showToast(AvatarEditorAct.this,"上传头像失败");
                    break;
                case 2:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    thumbnailView.setImageBitmap(bitmap);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutRes.act_avatar_editor);
        titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
        // May be null or empty, in which case loadPhoto shows nothing and only the thumbnail
        // appears.
        photoUrl = getIntent().getStringExtra("photo_url");

        photoView = (PhotoView) findViewById(ResourceIds.IdRes.picture);
        thumbnailView = (ImageView) findViewById(ResourceIds.IdRes.thumbnail);

        // A tap on the picture closes the screen, the same as the back button.
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });

        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and its listener are built on the first click only and reused
                // afterwards.
                if (pickerDialog == null) {
                    pickerDialog = new PictureSourceDialog(AvatarEditorAct.this, ResourceIds.StyleRes.DownToUpSlideDialog);
                    pickerDialog.setListener(new PictureSourceDialog.PictureSourceListener() {
                        @Override
                        public void onSourceChosen(int item) {
                            // A new output URI for every choice. If it is null, the camera gets no
                            // output extra and the picture must come back in the result intent.
                            outputUri = ImageUtils.getOutputMediaFileUri();
                            Intent i2;
                            switch (item) {
                                case 0:
                                    // The "output" extra is the same key as
                                    // MediaStore.EXTRA_OUTPUT, so the camera writes the full-size
                                    // picture to that file.
                                    i2 = new Intent("android.media.action.IMAGE_CAPTURE");
                                    if (outputUri != null) {
                                        i2.putExtra("output", outputUri);
                                    }
                                    // startActivityForResult throws when no activity can handle
                                    // the intent. The exception is only printed, so the choice
                                    // then has no effect.
                                    try {
                                        // request code 0: camera capture
                                        startActivityForResult(i2, 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 1:
                                    // Below API 19, GET_CONTENT with an image MIME type is used;
                                    // from 19 on, ACTION_PICK on the external images collection.
                                    if (Build.VERSION.SDK_INT < 19) {
                                        i2 = new Intent(Intent.ACTION_GET_CONTENT);
                                        i2.setType("image/*");
                                    } else {
                                        i2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    }
                                    try {
                                        // request code 1: gallery pick
                                        startActivityForResult(i2, 1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }

                        }
                    });
                }
                pickerDialog.show();
            }
        });
        // The thumbnail arrives later via message 2; the full photo comes from the disk cache or
        // the network.
        loadThumbnail();
        loadPhoto();
    }

    /**
     * 加載缩略图
     */
    private void loadThumbnail() {
        // Runs off the main thread. Only a non-null bitmap is posted to the handler as code 2,
        // since views may only be changed on the main thread.
        final String thumbnailUrl = getIntent().getStringExtra("thumbnail_url");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = ImageLoader.getInstance().loadBitmap(thumbnailUrl);
                if (bitmap != null) {
                    Message msg = Message.obtain();
                    msg.obj = bitmap;
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Reads the cached record for the current user's jid and then starts an asynchronous refresh
     * of it. If a cached record exists, its photo and thumbnail URLs are overwritten and the
     * record is saved through the user DAO. With no cached record, nothing is written locally.
     */
    private void saveAvatarUrls(String photoUrl, String thumbUrl) {
        String jid = ClientSession.rootNode.currentUser.userBuilder.getJid();
        UserInfo2 contactInfo = UserInfoCache.getInstance().getUserInfo(jid);
        UserInfoCache.getInstance().fetchUserInfoAsync(jid);
        if (contactInfo != null) {
            contactInfo.photoUrl = photoUrl;
            contactInfo.thumbUrl = thumbUrl;
            ChatDatabase.userDao.saveVCard(contactInfo);
        }
    }

    /**
     * Prefers the disk cache. If a cached file exists for photoUrl, it is decoded within the
     * bounds 640 and 1000 into currentBitmap. If the file is missing or decoding returns null, the
     * photo is fetched from the network instead. A null or empty URL does nothing.
     */
    private void loadPhoto() {
        if (!TextUtils.isEmpty(photoUrl)) {
            DiskCache diskCache = DiskCache.getInstance();
            File file = diskCache.getCacheFile(photoUrl);
            if (file != null && file.exists()) {
                currentBitmap = ImageUtils.getCompressBitmapByUri(this, Uri.fromFile(file), 640, 1000);
                if (currentBitmap != null && photoUrl != null) {
                    photoView.setImageBitmap(currentBitmap);
                } else {
                    loadPhotoFromNetwork(photoUrl);
                }
            } else {
                loadPhotoFromNetwork(photoUrl);
            }
        }
    }

    /**
     * Shows the progress bar while ImageLoader fills photoView and hides it on failure or
     * completion. On completion, the bitmap is re-encoded as JPEG at quality 100, a copy bounded
     * by 640 and 1000 replaces the displayed image, and the JPEG bytes go into the disk cache so
     * the next loadPhoto finds them locally.
     */
    private void loadPhotoFromNetwork(final String photoUrl) {
        ImageLoader.getInstance().displayImage(photoView, photoUrl, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(Drawable drawable) {
                findViewById(ResourceIds.IdRes.progress_bar).setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(Drawable drawable) {
                findViewById(ResourceIds.IdRes.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(Bitmap bitmap) {
                findViewById(ResourceIds.IdRes.progress_bar).setVisibility(View.GONE);
                if (bitmap != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    byte[] bytes = os.toByteArray();
                    if (bytes != null && bytes.length > 0) {
                        Bitmap bitmap2 = ImageUtils.getCompressBitmapByBytes(bytes, 640, 1000);
                        if (bitmap2 != null) {
                            final DiskCache cache = DiskCache.getInstance();
                            if (photoView != null)
                                photoView.setImageBitmap(bitmap2);
                            // Keyed by the activity's photoUrl field, which is the value loadPhoto
                            // passes in as the parameter.
                            cache.putBytes(AvatarEditorAct.this.photoUrl, bytes);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only when a crop activity was started. It returns false for a null uri, when no
     * activity matches, or when the launch throws, and callers then upload the uncropped bitmap.
     * It asks for a square 360x360 crop, written as JPEG to outputUri rather than returned in the
     * intent.
     */
    private boolean cropImage(Uri uri) {
        if (uri == null) {
            return false;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 360);
        intent.putExtra("outputY", 360);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // Collects the package names of every matching activity; the set removes duplicates.
        Set<String> numPkgs2 = new HashSet();
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);
        if ((apps == null) || (apps.isEmpty())) {
            return false;
        }

        for (ResolveInfo app : apps) {
            String packageName = app.activityInfo.packageName;
            numPkgs2.add(packageName);
        }

        // Pins the intent to the first of three known gallery packages that is present, checked in
        // this order. If none is present, the intent stays implicit and the system picks the
        // handler.
        if (numPkgs2.contains("com.android.gallery")) {
            intent.setPackage("com.android.gallery");
        } else if (numPkgs2.contains("com.android.gallery3d")) {
            intent.setPackage("com.android.gallery3d");
        } else if (numPkgs2.contains("com.cooliris.media")) {
            intent.setPackage("com.cooliris.media");
        }
        try {
            // request code 2: crop
            startActivityForResult(intent, 2);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null bitmap is ignored. Otherwise the bitmap is encoded at quality 100 and uploaded by one
     * of two routes, both ending in the same callback.
     */
    private void uploadAvatar(final Bitmap bitmap) {
        if (bitmap != null) {
            final byte[] bytes = ImageUtils.bitmapToByteArray(bitmap, 100);
            final MediaUploader uploader = new MediaUploader();
            // On success, a new thread parses "url" and "thumbnailurl" from the result JSON,
            // caches the uploaded content under url, and registers both paths with the server. An
            // errorCode of 0 posts code 0 with the URLs, and any other value posts code 1. A
            // failed upload or any exception, such as bad JSON or a network error, posts nothing,
            // so no toast appears.
            final MediaUploader.ResultCallback callback = new MediaUploader.ResultCallback() {
                 @Override
                 public void block(boolean isSuccess, final byte[] content, final String result) {
                     if (isSuccess) {
                         new Thread(new Runnable() {
                             @Override
                             public void run() {
                                 try {
                                     JSONObject data = new JSONObject(result);
                                     String url = data.optString("url");
                                     String thumbnailurl = data.optString("thumbnailurl");
                                     DiskCache.getInstance().putBytes(url, content);
                                     HashMap<String, String> params = new HashMap<String, String>();
                                     String urlPath = url;
                                     String thumbnailPath = thumbnailurl;
                                     params.put("urlPath", urlPath);
                                     params.put("thumbnailPath", thumbnailPath);
                                     params.put("Jid", ClientSession.rootNode.currentUser.userBuilder.getJid());
                                     params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
                                     // The token is the SHA-1 hash, computed by StringUtil.hash,
                                     // of the jid followed by a fixed suffix string.
                                     String keywords = ClientSession.rootNode.currentUser.userBuilder.getJid() + "YOUR_TOKEN_SALT";
                                     String sign = StringUtil.hash(keywords, "SHA-1");
                                     params.put("token", sign);
                                     String response = HttpUtils.getWithParams(ApiUrls.getInstance().getImageUrl(), params);
                                     JSONObject jsonObject = new JSONObject(response);
                                     // optInt returns 0 when the key is absent, so a response
                                     // without errorCode counts as success.
                                     if (jsonObject.optInt("errorCode") == 0) {
                                         Message msg = new Message();
                                         Bundle bundle = new Bundle();
                                         bundle.putString("photoUrl", urlPath);
                                         bundle.putString("thumbUrl", thumbnailPath);
                                         msg.setData(bundle);
                                         msg.what = 0;
                                         handler.sendMessage(msg);
                                     } else {
                                         handler.sendEmptyMessage(1);
                                     }
                                 } catch (Exception e) {
                                     e.printStackTrace();
                                 }
                             }
                     }).start();
                 }
             }
         };

            // In debug mode, the JPEG is posted straight to the upload URL together with the jid.
            // Otherwise, UploadTokenTask first fetches an access key, secret key and bucket on a
            // worker thread. A false status skips the upload, and no message is posted.
            if (EnvManager.debugMode) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String postUrl = ApiUrls.getInstance().getXsUploadUrl();
                        uploader.uploadJpeg(postUrl, ClientSession.rootNode.currentUser.userBuilder.getJid(), bytes, callback);
                    }
                }).start();
            } else {
                UploadTokenTask.TokenCallback callback1 = new UploadTokenTask.TokenCallback() {
                    @Override
                    public void backToken(boolean status, String accessKey, String secretKey, String bucket) {
                        if (status) {
                            uploader.uploadBytes(bytes, bucket, accessKey, secretKey, null, callback);
                        }
                    }
                };
                new Thread(new UploadTokenTask(callback1)).start();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives while the activity is closing is dropped.
        if (isFinishing()) {
            return;
        }
        /**
         * 拍照
         */
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // The camera result is taken from three places in turn: the file at outputUri (also
            // handed to the media scanner), then the returned data URI, then the "data" extra
            // bitmap. uri is set only alongside a non-null bitmap. If every source fails, both
            // stay null: cropImage returns false and uploadAvatar ignores the null bitmap.
            Uri uri = null;
            Bitmap bitmap = null;
            FileOutputStream fos = null;
            if (outputUri != null && FileUtils2.fileExists(outputUri.getSchemeSpecificPart())) {
                MediaScannerConnection.scanFile(this, new String[]{outputUri.getSchemeSpecificPart()},
                        new String[]{"image/jpeg", "image/png"}, null);
                // Decoded within 360x360 to match the crop output size.
                bitmap = ImageUtils.getCompressBitmapByUri(this, outputUri, 360, 360);
                if (bitmap != null) {
                    uri = outputUri;
                }
            }
            if (bitmap == null && data != null) {
                if (data.getData() != null) {
                    bitmap = ImageUtils.getCompressBitmapByUri(this, data.getData(), 360, 360);
                    if (bitmap != null) {
                        uri = data.getData();
                    }
                }
                if (bitmap == null && data.getExtras() != null) {
                    bitmap = data.getExtras().getParcelable("data");
                    if (bitmap != null) {
                        try {
                            // The "data" extra is written as JPEG to outputUri's path so the crop
                            // activity has a file to work on.
                            fos = new FileOutputStream(new File(outputUri.getSchemeSpecificPart()));
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            uri = outputUri;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            IOUtils.closeQuietly(fos);
                        }
                    }
                }
            }

            // Crops when possible; otherwise the bitmap decoded above is uploaded as is.
            if (!cropImage(uri)) {
                uploadAvatar(bitmap);
            }
        }
        if (requestCode == 1
                && resultCode == RESULT_OK && data != null) {
            // The picked URI goes straight to cropping. If cropping cannot start, it is decoded
            // within 360x360 and uploaded; a failed decode yields null, which uploadAvatar
            // ignores.
            Uri imageUri = data.getData();
            if (!cropImage(imageUri)) {
                Bitmap bitmap = ImageUtils.getCompressBitmapByUri(this, imageUri, 360, 360);
                uploadAvatar(bitmap);
            }
        }

        // The crop output is read like the camera result: the outputUri file first, then the
        // returned data URI, then the "data" extra. A null result uploads nothing.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            if (outputUri != null && FileUtils2.fileExists(outputUri.getSchemeSpecificPart())) {
                bitmap = ImageUtils.getCompressBitmapByUri(this, outputUri, 360, 360);
            }
            if (bitmap == null && data != null) {
                if (data.getData() != null) {
                    bitmap = ImageUtils.getCompressBitmapByUri(this, data.getData(), 360, 360);
                }
                if (bitmap == null && data.getExtras() != null) {
                    bitmap = data.getExtras().getParcelable("data");
                }
            }
            uploadAvatar(bitmap);
        }
    }

    @Override
    protected void onDestroy() {
        // Only currentBitmap, decoded from the disk cache, is recycled here. The reference is
        // cleared so it cannot be reused.
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
        super.onDestroy();
    }
}
