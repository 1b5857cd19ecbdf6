/*
 * Base activity for screens that show a single picture; subclasses supply the layout and progress
 * hooks. onCreate runs setLayout, looks up the views, then loadArguments, which shows a small
 * preview from thumbnail bytes and starts a background thumbnail fetch, and finally loadPicture.
 * The arguments come from the intent on first creation and from saved state after recreation. The
 * full picture is decoded from the disk cache or fetched from the network, and network results are
 * stored back in the cache as JPEG.
 */
package com.dalsalix.messenger.ui.avatar;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalsalix.messenger.ui.BaseFragmentAct;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.ToastAlone;

import java.io.ByteArrayOutputStream;
import java.io.File;

import uk.co.senab.photoview.PhotoView;

import unnamed.ResourceIds;
import unnamed.DiskCache;
import unnamed.ImageLoader;
import unnamed.ImageLoadListener;

public abstract class BasePhotoViewAct extends BaseFragmentAct {
    protected PhotoView photoView;
    /**
     * Handles a single kind of message: obj is a Bitmap, which is shown in thumbnailView on the
     * handler's thread. Returning false leaves the message otherwise unhandled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Bitmap bitmap = (Bitmap) message.obj;
            thumbnailView.setImageBitmap(bitmap);
            return false;
        }
    });
    protected ImageView thumbnailView;
    /**
     * Raw thumbnail bytes taken from the intent or saved state; they are saved again in
     * onSaveInstanceState.
     */
    protected byte[] thumbnailBytes;
    protected String pictureUrl;
    /**
     * Last bitmap decoded here, first the thumbnail preview and then the disk-cache picture.
     */
    protected Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede findViewById, or the view lookups return null.
        setLayout();
        photoView = (PhotoView) findViewById(ResourceIds.IdRes.picture);
        thumbnailView = (ImageView) findViewById(ResourceIds.IdRes.thumbnail);
        loadArguments(savedInstanceState);
        loadPicture();
    }

    protected abstract void setLayout();

    /**
     * A null bundle means first creation, so the intent extras are read; otherwise the keys
     * written by onSaveInstanceState are used. Thumbnail bytes are decoded within 100x100 and
     * shown in photoView as a placeholder until the full picture replaces it.
     */
    protected void loadArguments(Bundle bundle) {
        String thumbnailUrl;
        if (bundle == null) {
            thumbnailBytes = getIntent().getByteArrayExtra("thumbnail");
            pictureUrl = getIntent().getStringExtra("picture_url");
            thumbnailUrl = getIntent().getStringExtra("thumbnail_url");
        } else {
            thumbnailBytes = bundle.getByteArray("thumbnail");
            pictureUrl = bundle.getString("picture_url");
            thumbnailUrl = bundle.getString("thumbnail_url");
        }
        if (thumbnailBytes != null && photoView != null) {
            bitmap = ImageUtils.getCompressBitmapByBytes(thumbnailBytes, 100, 100);
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            }
        }
        loadThumbnail(thumbnailUrl);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByteArray("thumbnail", thumbnailBytes);
        outState.putString("picture_url", pictureUrl);
        // The thumbnail URL is kept in no field, so it is read from the intent again when saving.
        outState.putString("thumbnail_url", getIntent().getStringExtra("thumbnail_url"));
    }

    /**
     * 加載缩略图
     */
    private void loadThumbnail(final String thumbnailUrl) {
        // Runs off the main thread. A null URL or a failed load posts nothing; only a non-null
        // bitmap goes to the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = ImageLoader.getInstance().loadBitmap(thumbnailUrl);
                if (bitmap != null) {
                    Message msg = Message.obtain();
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * A cached file is decoded within 640x640. A missing file or a failed decode falls back to the
     * network; an empty URL does nothing.
     */
    protected void loadPicture() {
        if (!TextUtils.isEmpty(pictureUrl)) {
            DiskCache diskCache = DiskCache.getInstance();
            File file = diskCache.getCacheFile(pictureUrl);
            if (file != null && file.exists()) {
                bitmap = ImageUtils.getCompressBitmapByUri(this, Uri.fromFile(file), 640, 640);
                if (bitmap != null && photoView != null) {
                    photoView.setImageBitmap(bitmap);
                } else {
                    loadPictureFromNetwork(pictureUrl);
                }
            } else {
                loadPictureFromNetwork(pictureUrl);
            }
        }
    }

    protected void loadPictureFromNetwork(final String url) {
        ImageLoader.getInstance().displayImage(photoView, url, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(Drawable drawable) {
                onLoadStart(url);
            }

            @Override
            public void onLoadingFailed(Drawable drawable) {
                // Failure shows a short error toast before the subclass hook runs.
                ToastAlone.showToast(BasePhotoViewAct.this, ResourceIds.StringRes.image_load_error, Toast.LENGTH_SHORT);
                onLoadFailed();
            }

            @Override
            public void onLoadingComplete(Bitmap bitmap) {
                // The bitmap is re-encoded as JPEG at quality 100, a copy bounded by 640 and 1000
                // is displayed, and the bytes are cached under url. onLoadFinished runs even when
                // the bitmap or the decode is null.
                if (bitmap != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    byte[] bytes = os.toByteArray();
                    if (bytes != null && bytes.length > 0) {
                        Bitmap bitmap2 = ImageUtils.getCompressBitmapByBytes(bytes, 640, 1000);
                        if (bitmap2 != null) {
                            final DiskCache cache = DiskCache.getInstance();
                            photoView.setImageBitmap(bitmap2);
                            cache.putBytes(url, bytes);
                        }
                    }
                }
                onLoadFinished();
            }
        });
    }

    /**
     * Called when a network load starts, with its URL.
     */
    protected abstract void onLoadStart(String url);

    protected abstract void onLoadFailed();

    protected abstract void onLoadFinished();
}
