/*
 * Shows one picture attachment in PhotoGalleryAct's pager, choosing between a local copy, a cached
 * original and a large image found on disk or in the cache. When the page becomes visible, a
 * PhotoLoadTask decodes the best available file. If none decodes, the large image is fetched
 * through IMEServerManager, and its callbacks reach the UI through a Handler. Tapping the
 * view-original control decodes the cached original or downloads it through DownloadManagerCompat,
 * whose listener callbacks drive the progress, success and failure views. photoSource records what
 * is on screen and decides whether the view-original panel is offered.
 */
package com.dalsalix.messenger.ui.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.utils.DownloadManagerCompat;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.MemoryUtil;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.utils.serverLoader.IMEServerManager;
import com.dalsalix.messenger.utils.serverLoader.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.ResourceIds;
import unnamed.DiskCache;
import unnamed.MessageAttachment;
import unnamed.PictureMoreDialog;
import unnamed.FileUtils2;
import unnamed.ViewUtils;

public class PhotoShowFragment extends BaseFrag implements View.OnClickListener, DownloadManagerCompat.DownloadListener {
    private MessageAttachment photoInfo;
    private PhotoView photoView;
    private PhotoLoadTask loadTask;
    /**
     * Id of the DownloadManagerCompat download of the original that is in progress; -1 means none.
     * The completion, timeout, failure and onDestroy paths all reset it to -1.
     */
    private long downloadId = -1;

    /**
     * Candidate sources resolved in onCreate; each stays null when the attachment field it comes
     * from is empty.
     */
    private File localFile, originalFile, largeFile;
    /**
     * Last bitmap this fragment decoded itself (thumbnail, downloaded bytes or original);
     * onDestroy recycles it. A bitmap delivered by loadTask is not stored here.
     */
    private Bitmap bitmap;
    /**
     * Source of the image on screen. It starts as LARGE, and the view-original panel is offered
     * only while it is LARGE.
     */
    private PhotoSource photoSource = PhotoSource.LARGE;

    public enum PhotoSource {LOCAL, LARGE, ORIGINAL}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are used on first creation and the saved copy after recreation; both use the
        // key "photo" written by onSaveInstanceState.
        if (savedInstanceState == null) {
            photoInfo = (MessageAttachment) getArguments().getSerializable("photo");
        } else {
            photoInfo = (MessageAttachment) savedInstanceState.getSerializable("photo");
        }
        // getName() is parsed as a URI and resolved to a filesystem path for the local copy.
        if (!TextUtils.isEmpty(photoInfo.getName())) {
            String path = ImageUtils.getPathFromUri(getActivity(), Uri.parse(photoInfo.getName()));
            if (!TextUtils.isEmpty(path))
                localFile = new File(path);
        }
        // The original is looked up only in the disk cache, keyed by its URL; later steps check
        // whether that file exists before using it.
        if (!TextUtils.isEmpty(photoInfo.getUrl()))
            originalFile = DiskCache.getInstance().getCacheFile(photoInfo.getUrl());
        // The getMimeType() value is used here as a path. An existing file at that path wins;
        // otherwise the cache file keyed by the same string is used.
        if (!TextUtils.isEmpty(photoInfo.getMimeType())) {
            Uri uri = Uri.fromFile(new File(photoInfo.getMimeType()));
            File file = new File(ImageUtils.getPathFromUri(getActivity(), uri));
            if (file != null && file.exists()) {
                largeFile = file;
            } else {
                largeFile = DiskCache.getInstance().getCacheFile(photoInfo.getMimeType());
            }
        }
        // The page the pager shows loads and takes the save action at once; the others wait for
        // the pager's visibility call when they are swiped to.
        setUserVisibleHint(getUserVisibleHint());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceIds.LayoutRes.act_download_picture, null);
        photoView = (PhotoView) root.findViewById(ResourceIds.IdRes.picture);
        // A tap toggles the activity's title bar and shows or hides the view-original panel with
        // it; the cast requires the host to be PhotoGalleryAct.
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                TitleBarLayout titleLayout = ((PhotoGalleryAct) getActivity()).getTitleBar();
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    titleLayout.setVisibility(View.GONE);
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                }
                updateOriginalPanel(titleLayout.getVisibility() == View.VISIBLE);
            }
        });

        View view_original_image = root.findViewById(ResourceIds.IdRes.view_original_image);
        view_original_image.setOnClickListener(this);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("photo", photoInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * The state pager of this support library marks the page it shows only through the menu
     * visibility, so that is handed on as the visibility hint.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        setUserVisibleHint(menuVisible);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getActivity() != null) {
            // Each time the page becomes visible, the options dialog is re-pointed at this page
            // and a fresh load task starts. Becoming hidden cancels the running task.
            if (isVisibleToUser) {
                registerToolbarListener();
                loadTask = new PhotoLoadTask(getActivity(), localFile, originalFile, largeFile) {
                    @Override
                    protected void onPostExecute(Pair<PhotoSource, Bitmap> result) {
                        showResult(result);
                    }

                    // Runs on the main thread after decoding. photoSource is recorded before the
                    // null and cancel checks. Without a bitmap but with a large-image address, the
                    // progress view replaces the picture and the download starts.
                    protected void showResult(Pair<PhotoSource, Bitmap> result) {
                        super.onPostExecute(result);
                        photoSource = result.first;
                        if (photoInfo == null || isCancelled())
                            return;
                        if (result.second != null && photoView != null) {
                            // Zoom limits are raised only when the bitmap needs more than 3x zoom
                            // to reach pixel size; the mid zoom is then half of that.
                            float scale = computeScale(photoView, result.second);
                            if (scale > 3f) {
                                photoView.setMaxScale(scale);
                                photoView.setMidScale(scale / 2f);
                            }
                            photoView.setImageBitmap(result.second);
                            // Only a LARGE image can be swapped for the original, so only then is
                            // the panel refreshed.
                            if (result.first == PhotoSource.LARGE) {
                                TitleBarLayout titleLayout = ((PhotoGalleryAct) getActivity()).getTitleBar();
                                updateOriginalPanel(titleLayout.getVisibility() == View.VISIBLE);
                            }
                        } else {
                            // The large image is fetched from the getMimeType() address, and the
                            // result arrives through handler.
                            if (!TextUtils.isEmpty(photoInfo.getMimeType())) {
                                View progress_container = getView().findViewById(ResourceIds.IdRes.progress_container);
                                swapVisibility(photoView, progress_container);
                                startDownload(photoInfo.getMimeType());
                                photoSource = PhotoSource.LARGE;
                            }
                        }
                    }
                };
                loadTask.execute();
            } else {
                if (loadTask != null && !loadTask.isCancelled()) {
                    loadTask.cancel(true);
                }
            }
        }
    }

    /**
     * Because this is re-set on each visibility change, the dialog's action applies to the page
     * made visible last. Action 0, save, is the only one handled.
     */
    private void registerToolbarListener() {
        ((PhotoGalleryAct) getActivity()).getOptionsDialog().setListener(new PictureMoreDialog.PictureActionListener() {
            @Override
            public void onAction(int action) {
                switch (action) {
                    case 0:
                        saveToGallery();
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so getView() can serve the thumbnail lookup.
        showThumbnail();
    }

    /**
     * Picks the first existing file among largeFile, originalFile and the cache file keyed by
     * getMimeType(), copies it to the path from ImageUtils.getOutputMediaFileUri, and asks the
     * media scanner to index that path.
     */
    private void saveToGallery() {
        File file = largeFile;
        if (file == null || !file.exists()) {
            file = originalFile;
            if (file == null || !file.exists()) {
                file = DiskCache.getInstance().getCacheFile(photoInfo.getMimeType());
            }
        }
        if (file != null && file.exists()) {
            String path = ImageUtils.getOutputMediaFileUri().getSchemeSpecificPart();
            File target = new File(path);
            try {
                // A copy failure is only logged; the existence check below decides which toast
                // appears.
                FileUtils.copyFile(file, target);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (target != null && target.exists()) {
                //扫描文件到系统相册使其可见
                MediaScannerConnection.scanFile(getActivity(), new String[]{path}, new String[]{"image/jpeg", "image/png"}, null);
                ToastAlone.showToast(getActivity(), getString(ResourceIds.StringRes.picture_can_save_success, path));
            } else {
                ToastAlone.showToast(getActivity(), ResourceIds.StringRes.picture_can_save_failed, Toast.LENGTH_SHORT);
            }
        } else {
            ToastAlone.showToast(getActivity(), ResourceIds.StringRes.picture_can_save_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Decodes the attachment's embedded bytes with the arguments 100, 100 and sizes the image view
     * by reading the bitmap's pixel size as dp. For example, an 80x60 bitmap gets a view of
     * dp2px(80) by dp2px(60).
     */
    private void showThumbnail() {
        ImageView thImage = (ImageView) getView().findViewById(ResourceIds.IdRes.thumbnail);
        if (photoInfo.getData() != null && thImage != null) {
            bitmap = ImageUtils.getCompressBitmapByBytes(photoInfo.getData(), 100, 100);
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                thImage.getLayoutParams().height = ViewUtils.dp2px(getActivity(), height);
                thImage.getLayoutParams().width = ViewUtils.dp2px(getActivity(), width);
                thImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Static so PhotoLoadTask shares the same rule. The larger decode is tried only when
     * MemoryUtil reports at least 16,777,216 bytes free. When that is skipped or returns null, it
     * falls back to the compressed decode with the 640 and 10000 arguments used elsewhere.
     */
    public static Bitmap decodeBitmap(File file, Context context) {
        Bitmap bitmap = null;

        if (MemoryUtil.getFreeMemory() >= 16 * 1024 * 1024) {
            bitmap = ImageUtils.getBitmapAsLargeAsPossible(context, Uri.fromFile(file), 1, 4);
        }

        if (bitmap == null) {
            bitmap = ImageUtils.getCompressBitmapByUri(context, Uri.fromFile(file), 640, 10000);
        }

        return bitmap;
    }

    /**
     * Returns the zoom needed to show the bitmap at pixel size: the larger of the width and height
     * ratios, divided by the width ratio when the bitmap is narrower than the view. View 1000x2000
     * with bitmap 4000x6000 gives ratios 4 and 3, so 4. Bitmap 500x8000 gives 0.5 and 4, then 4 /
     * 0.5 = 8. A view with size 0 in both directions leaves both ratios at 1, so the result is 1.
     */
    private float computeScale(View view, Bitmap bitmap) {
        float scale = 1f;
        if (view != null && bitmap != null) {
            float xScale = 1;
            float yScale = 1;

            float dWidth = photoView.getWidth();
            float dHeight = photoView.getHeight();
            float bWidth = bitmap.getWidth();
            float bHeight = bitmap.getHeight();
            if (dWidth != 0) {
                xScale = bWidth / dWidth;
            }

            if (dHeight != 0) {
                yScale = bHeight / dHeight;
            }

            scale = Math.max(xScale, yScale);

            if (bWidth < dWidth) {
                scale = scale / xScale;
            }
        }

        return scale;
    }

    /**
     * Hides the first view and shows the second, skipping calls already in that state; either view
     * may be null.
     */
    private void swapVisibility(View v1, View v2) {
        if (v1 != null && v1.getVisibility() != View.GONE) {
            v1.setVisibility(View.GONE);
        }
        if (v2 != null && v2.getVisibility() != View.VISIBLE) {
            v2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each download callback becomes a message for handler, so the UI work runs on the handler's
     * thread. The what codes are 1 start, 2 progress, 3 success with the bytes in obj, and 4
     * failure; codes 1 to 3 carry the url for matching.
     */
    private void startDownload(final String url) {
        IMEServerManager.getInstance().getServerInterface().downloadFile(url, new ProgressListener() {
            @Override
            public void startLoading() {
                Message msg = new Message();
                msg.what = 1;
                Bundle bd = new Bundle();
                bd.putString("url", url);
                msg.setData(bd);
                handler.sendMessage(msg);
            }

            @Override
            public void onProgressLoading(int progress, long total) {
                Message msg = new Message();
                msg.what = 2;
                Bundle bd = new Bundle();
                bd.putInt("progress", progress);
                bd.putLong("length", total);
                bd.putString("url", url);
                msg.setData(bd);
                handler.sendMessage(msg);
            }

            @Override
            public void successLoaded(byte[] data) {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = data;
                Bundle bd = new Bundle();
                bd.putString("url", url);
                msg.setData(bd);
                handler.sendMessage(msg);
            }

            @Override
            public void failureLoad(Throwable e) {
                handler.sendEmptyMessage(4);
            }
        });
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * the fragment. Cases 1 and 2, and the finish step of case 3, act only while photoInfo exists
     * and its getMimeType() equals the message's url.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String url1 = msg.getData().getString("url");
                    if (photoInfo != null && TextUtils.equals(url1, photoInfo.getMimeType())) {
                        showLoadingState(url1);
                    }
                    break;
                case 2:
                    int progress = msg.getData().getInt("progress");
                    long total = msg.getData().getLong("length");
                    String url2 = msg.getData().getString("url");
                    if (photoInfo != null && TextUtils.equals(url2, photoInfo.getMimeType())) {
                        // The listener reports a percentage, which is turned into bytes here. For
                        // example, 25 with total 2000 gives 500, and updateProgress turns that
                        // back into 25.
                        updateProgress(url2, (progress * total / 100), total);
                    }
                    break;
                case 3:
                    byte[] bytes = (byte[]) msg.obj;
                    String url3 = msg.getData().getString("url");
                    if (photoInfo != null && TextUtils.equals(url3, photoInfo.getMimeType())) {
                        onLoadFinished(url3);
                    }
                    // The decoded bitmap is shown, scaled as in showResult, and the raw bytes are
                    // cached under the url, the key onCreate and saveToGallery look up. The
                    // progress view is removed only after a successful decode.
                    if (bytes != null && bytes.length > 0) {
                        bitmap = ImageUtils.getCompressBitmapByBytes(bytes, 640, 10000);
                        if (bitmap != null) {
                            if (photoView != null) {
                                float scale = computeScale(photoView, bitmap);
                                if (scale > 3f) {
                                    photoView.setMaxScale(scale);
                                    photoView.setMidScale(scale / 2f);
                                }
                                photoView.setImageBitmap(bitmap);
                            }
                            DiskCache.getInstance().putBytes(url3, bytes);
                            if (getView() != null) {
                                View progress_container = getView().findViewById(ResourceIds.IdRes.progress_container);
                                swapVisibility(progress_container, photoView);
                            }
                        }
                    }
                    break;
                case 4:
                    if (getActivity() != null) {
                        ToastAlone.showToast(getActivity(), ResourceIds.StringRes.image_load_error, Toast.LENGTH_SHORT);
                        showLoadFailed();
                    }
                    break;

            }
        }
    };

    /**
     * Shows the progress view as indeterminate with empty text, disables the title bar's right
     * action, and hides the view-original panel. onLoadFinished or showLoadFailed re-enables the
     * action.
     */
    private void showLoadingState(String url) {
        if (getView().findViewById(ResourceIds.IdRes.progress_container).getVisibility() == View.GONE) {
            getView().findViewById(ResourceIds.IdRes.progress_container).setVisibility(View.VISIBLE);
        }
        ((ProgressBar) getView().findViewById(ResourceIds.IdRes.progress_bar)).setIndeterminate(true);
        ((TextView) getView().findViewById(ResourceIds.IdRes.progress_text)).setText(null);

        ((PhotoGalleryAct) getActivity()).getTitleBar().setRightEnabled(false);
        getView().findViewById(ResourceIds.IdRes.view_original_image_panel).setVisibility(View.GONE);
    }

    /**
     * pro and total are byte counts, and the bar gets pro*100/total; for example, 500 of 2000
     * gives 25. The label names the original when url equals the attachment's URL, and the generic
     * downloading text otherwise. If either count is not positive, the bar stays indeterminate.
     */
    private void updateProgress(String url, long pro, long total) {
        ProgressBar pb = (ProgressBar) getView().findViewById(ResourceIds.IdRes.progress_bar);
        if (pro > 0 && total > 0) {
            pb.setIndeterminate(false);
            pb.setProgress((int) (pro * 100 / (total)));
            StringBuilder sp = new StringBuilder();
            if (url != null && url.equals(photoInfo.getUrl())) {
                sp.append(getString(ResourceIds.StringRes.original_image_loading));
            } else {
                sp.append(getString(ResourceIds.StringRes.picture_downloading));
            }
            sp.append("（" + FileUtils2.formatSize(pro) + "/" + FileUtils2.formatSize(total) + "）");
            ((TextView) getView().findViewById(ResourceIds.IdRes.progress_text)).setText(sp.toString());
        } else {
            pb.setIndeterminate(true);
        }
    }

    /**
     * Replaces the picture, panel and progress views with the failure view, and re-enables the
     * title bar's right action.
     */
    private void showLoadFailed() {
        if (getView() != null) {
            getView().findViewById(ResourceIds.IdRes.picture).setVisibility(View.GONE);
            getView().findViewById(ResourceIds.IdRes.view_original_image_panel).setVisibility(View.GONE);
            getView().findViewById(ResourceIds.IdRes.progress_container).setVisibility(View.GONE);
            getView().findViewById(ResourceIds.IdRes.download_failed).setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                ((PhotoGalleryAct) getActivity()).getTitleBar().setRightEnabled(true);
            }
        }
    }

    /**
     * Re-enables the title bar's right action and refreshes the panel to match the current title
     * bar visibility.
     */
    private void onLoadFinished(String url) {
        ((PhotoGalleryAct) getActivity()).getTitleBar().setRightEnabled(true);
        updateOriginalPanel(((PhotoGalleryAct) getActivity()).getTitleBar().getVisibility() == View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the panel's space in the layout. The panel is shown only with the title bar
     * visible, a URL that is neither empty nor the literal "null", and the LARGE image on screen.
     */
    private void updateOriginalPanel(boolean show) {
        if (getView() != null) {
            final View panel = getView().findViewById(ResourceIds.IdRes.view_original_image_panel);
            if (panel != null) {
                if (show && !TextUtils.isEmpty(photoInfo.getUrl()) && !"null".equals(photoInfo.getUrl()) && photoSource == PhotoSource.LARGE) {
                    panel.setVisibility(View.VISIBLE);
                } else {
                    panel.setVisibility(View.INVISIBLE);
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // If the original is already cached, it is decoded here, and the panel refresh hides the
        // panel because photoSource is no longer LARGE. Otherwise the original is downloaded with
        // notifications off and this fragment as the listener.
        if (v.getId() == ResourceIds.IdRes.view_original_image) {
            if (originalFile != null && originalFile.exists()) {
                photoSource = PhotoSource.ORIGINAL;
                bitmap = decodeBitmap(originalFile, getActivity());
                if (bitmap != null) {
                    float scale = computeScale(photoView, bitmap);
                    if (scale > 3f) {
                        photoView.setMaxScale(scale);
                        photoView.setMidScale(scale / 2f);
                    }
                    photoView.setImageBitmap(bitmap);
                } else {
                    ToastAlone.showToast(getActivity(), ResourceIds.StringRes.image_load_error, Toast.LENGTH_SHORT);
                }
                updateOriginalPanel(((PhotoGalleryAct) getActivity()).getTitleBar().getVisibility() == View.VISIBLE);
            } else {
                View progress_container = getView().findViewById(ResourceIds.IdRes.progress_container);
                swapVisibility(photoView, progress_container);
                DownloadManagerCompat.Request request = new DownloadManagerCompat.Request(Uri.parse(photoInfo.getUrl()), this)
                        .showNotificationOnDownloading(false).showNotificationOnDownloaded(false);
                downloadId = DownloadManagerCompat.getInstance(getActivity()).download(request);
                // Set before the check so the panel stays hidden during the download. A -1 id is
                // treated as a failed request, so the source reverts to LARGE.
                photoSource = PhotoSource.ORIGINAL;
                if (downloadId == -1) {
                    ToastAlone.showToast(getActivity(), ResourceIds.StringRes.image_load_error, Toast.LENGTH_SHORT);
                    photoSource = PhotoSource.LARGE;
                }
            }
        }
    }

    @Override
    public void onStart(long id) {
        // The download callbacks reuse the handler's progress helpers with the attachment URL, so
        // the label reads as the original loading.
        showLoadingState(photoInfo.getUrl());
    }

    @Override
    public void onProgress(long id, int current, int max) {
        updateProgress(photoInfo.getUrl(), current, max);
    }

    /**
     * Stores the downloaded content in the disk cache under the attachment's URL, the key onCreate
     * used for originalFile, then decodes and shows that file. The progress view is swapped back
     * and the title bar re-enabled even when decoding fails.
     */
    @Override
    public void onComplete(long id, String uri) {
        //加载到文件
        InputStream is = null;
        try {
            is = getActivity().getContentResolver().openInputStream(Uri.parse(uri));
            DiskCache.getInstance().putStream(photoInfo.getUrl(), is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }
        //显示原图
        if (originalFile != null && originalFile.exists()) {
            bitmap = decodeBitmap(originalFile, getActivity());
            if (bitmap != null) {
                float scale = computeScale(photoView, bitmap);
                if (scale > 3f) {
                    photoView.setMaxScale(scale);
                    photoView.setMidScale(scale / 2f);
                }
                photoView.setImageBitmap(bitmap);
            } else {
                ToastAlone.showToast(getActivity(), ResourceIds.StringRes.image_load_error, Toast.LENGTH_SHORT);
            }
        } else {
            ToastAlone.showToast(getActivity(), ResourceIds.StringRes.image_load_error, Toast.LENGTH_SHORT);
        }
        View progress_container = getView().findViewById(ResourceIds.IdRes.progress_container);
        swapVisibility(progress_container, photoView);

        onLoadFinished(photoInfo.getUrl());
        downloadId = -1;
    }

    /**
     * Timeout and failure both show the error toast and the failure view, then clear downloadId.
     */
    @Override
    public void onTimeout(long id) {
        ToastAlone.showToast(getActivity(), ResourceIds.StringRes.image_load_error, Toast.LENGTH_SHORT);
        showLoadFailed();
        downloadId = -1;
    }

    @Override
    public void onFailed(long id, int errorCode) {
        ToastAlone.showToast(getActivity(), ResourceIds.StringRes.image_load_error, Toast.LENGTH_SHORT);
        showLoadFailed();
        downloadId = -1;
    }

    @Override
    public void onDestroy() {
        // An unfinished download of the original is cancelled, and the title bar's right action
        // that showLoadingState disabled is re-enabled first.
        if (downloadId != -1) {
            onLoadFinished(photoInfo.getUrl());
            DownloadManagerCompat.getInstance(getActivity()).cancelDownload(downloadId);
            downloadId = -1;
        }
        if (photoView != null) {
            photoView = null;
        }
        // Recycles only the last bitmap this fragment decoded itself.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        loadTask = null;
        // With photoInfo cleared, late task results and the url-matched handler steps do nothing,
        // since both check it for null.
        photoInfo = null;
        super.onDestroy();
    }

}
