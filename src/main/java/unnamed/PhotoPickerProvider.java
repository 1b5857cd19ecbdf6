/*
 * Image picker backed by PhotoCameraFragmentAc. The start methods remember the ResultCallback and
 * launch that activity, and the picked images arrive later through onPhotosPicked. Each image is
 * either kept as is or recompressed into a new file, then uploaded on its own. The upload
 * listeners share one buffer and a completion counter, and the callback fires when the counter
 * reaches the last expected completion. On success the callback receives the URLs joined by
 * commas, and on failure a message.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.dalsalix.messenger.ui.picture.PhotoCameraFragmentAc;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.MemoryUtil;
import com.dalsalix.messenger.utils.serverLoader.IMEServerManager;
import com.dalsalix.messenger.utils.serverLoader.UploadProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoPickerProvider implements PickerProvider {
    private Context context;
    private int uploadedIndex;
    /**
     * Set by the start methods and read by onPhotosPicked, so results that arrive before any start
     * call are dropped. A later start call replaces it.
     */
    private ResultCallback callback;

    public PhotoPickerProvider(Context context) {
        this.context = context;
    }

    @Override
    public void startPicker(Activity activity, ResultCallback callback) {
        // A null activity starts nothing and leaves any earlier callback in place.
        if (activity != null) {
            this.callback = callback;
            Intent i = new Intent(activity, PhotoCameraFragmentAc.class);
            i.putExtra("startflag", 1);
            activity.startActivity(i);
        }
    }

    @Override
    public void startPickerWithLimit(Activity activity, int totalCount, ResultCallback callback) {
        if (activity != null) {
            this.callback = callback;
            Intent i = new Intent(activity, PhotoCameraFragmentAc.class);
            i.putExtra("startflag", 0);
            i.putExtra("choose_photo_num", totalCount);
            activity.startActivity(i);
        }
    }

    /**
     * 如果要求原图或图片不大于50KB，就直接返回原文件，否则压缩后写入新文件
     *
     * @param uri
     * @param isOriginal
     * @return
     */
    private File compressOrPass(Uri uri, boolean isOriginal) {
        File file = null;
        try {
            file = new File(ImageUtils.getPathFromUri(context, uri));
            // 50 * 1024 is 51200 bytes. An original request, or a file at or under that size, is
            // uploaded unchanged. For example, a 40 KB photo is sent as is, while a 200 KB one is
            // recompressed.
            if (!isOriginal && file.length() > 50 * 1024) {
                Bitmap bitmap = ImageUtils.getCompressBitmapByUri(context, uri,
                        640,
                        10000);
                if (bitmap == null) {
                    // If decoding fails, the original file is uploaded instead.
                    return file;
                }
                file = ImageUtils.getOutputMediaFile();
                // Quality depends on the decoded bitmap's memory size, not on the file size: above
                // 51200 bytes it is written at 75, otherwise at 100.
                int compressQuality = (MemoryUtil.getBitmapMemory(bitmap) > 50 * 1024) ?
                        75 : 100;
                FileUtils.writeByteArrayToFile(file,
                        ImageUtils.bitmapToByteArray(bitmap, compressQuality));
                bitmap.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    private void uploadImages(final ArrayList<Uri> paths, final ResultCallback callback,
                              boolean isOriginal) {
        // Reset for each batch. Every upload completion, success or failure, increments it once
        // inside the urls lock.
        uploadedIndex = 0;
        final StringBuffer urls = new StringBuffer();
        for (int i = 0; i < paths.size(); i++) {
            File file = compressOrPass(paths.get(i), isOriginal);
            if (file == null) {
                // A null file reports failure with an empty message and stops the loop; uploads
                // already started for earlier uris keep running.
                callback.onResult(false, "");
                break;
            } else {
                IMEServerManager.getInstance().getServerInterface().uploadFileToQiniu(file,
                        new UploadProgressListener() {
                            @Override
                            public void onProgressLoading(int progress) {

                            }

                            @Override
                            public void successLoaded(String fileUrl) {
                                // The uploads finish on several threads: one at a time counts and appends.
                                synchronized (urls) {
                                    try {
                                        JSONObject object = new JSONObject(fileUrl);
                                        String fileUrl2 = object.optString("url");
                                        // The completion that finds the counter at size - 1 counts
                                        // as the last one: it appends its URL without a trailing
                                        // comma and fires the callback. URLs are appended in
                                        // completion order, so three uploads finishing in the
                                        // order b, a, c give "b,a,c".
                                        if (uploadedIndex == paths.size() - 1) {
                                            urls.append(fileUrl2);
                                            callback.onResult(true, urls.toString());
                                        } else {
                                            urls.append(fileUrl2 + ",");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // If the last completion's response cannot be parsed, the
                                        // callback still fires. It reports failure with the parse
                                        // message when nothing was collected, otherwise success
                                        // with what was collected so far.
                                        if (uploadedIndex == paths.size() - 1) {
                                            if (TextUtils.isEmpty(urls.toString())) {
                                                callback.onResult(false, e.getMessage());
                                            } else {
                                                callback.onResult(true, urls.toString());
                                            }
                                        }
                                    }
                                    uploadedIndex++;
                                }
                            }

                            @Override
                            public void failureLoad(Throwable t) {
                                synchronized (urls) {
                                    // A failed upload appends nothing but still counts, so the
                                    // batch can finish. The outcome is success whenever at least
                                    // one URL was gathered earlier.
                                    if (uploadedIndex == paths.size() - 1) {
                                        if (TextUtils.isEmpty(urls.toString())) {
                                            callback.onResult(false, t.getMessage());
                                        } else {
                                            callback.onResult(true, urls.toString());
                                        }
                                    }
                                    uploadedIndex++;
                                }
                            }
                        });
            }
        }
    }

    public void onPhotosPicked(int requestCode, ArrayList<Uri> data, boolean isFullChecked) {
        if (callback == null)
            return;
        try {
            // A null or empty batch, or one whose first entry is null, returns without calling the
            // callback, so the caller gets no result for it.
            if (data == null || data.size() == 0 || data.get(0) == null) {
                return;
            }
            uploadImages(data, callback, isFullChecked);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(false, e.getMessage());
        }
    }
}
