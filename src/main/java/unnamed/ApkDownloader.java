/*
 * Downloads an APK from a URL on a background thread while a non-cancelable dialog shows the
 * percentage and sizes, then starts an install intent and ends the process. show() builds the
 * dialog and its views and then starts the worker thread. The worker writes the stream to a fixed
 * file under the app storage directory and posts integer codes to the Handler. Code 1 refreshes
 * the progress views, 2 dismisses the dialog when autoDismiss is false and then installs, and 0 or
 * any other code reports failure. The byte counters and percent are plain fields written by the
 * worker and read by the Handler.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.IMEUtils;
import com.dalsalix.messenger.utils.ToastAlone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader {
    /**
     * Counts bytes read so far; the worker resets it to 0 before each download loop.
     */
    private int downloadedBytes;
    /**
     * Set from Content-Length, which is -1 when the server sends no length; every completion check
     * in the worker depends on this value.
     */
    private int totalBytes;
    private Context context;
    private ProgressBar progressBar;
    private TextView currentSizeText;
    private TextView totalSizeText;
    private TextView percentText;
    /**
     * Whole percent computed on the worker thread and only read by the Handler's code 1 branch.
     */
    private int progress;
    private String downloadUrl;
    private String saveDir = "";
    private String apkPath = "";
    /**
     * Checked after each chunk is written; when true, the loop deletes the partial file and stops
     * without posting code 2.
     */
    private boolean cancelled = false;
    private Thread downloadThread;
    private Dialog progressDialog;
    public boolean forceUpdate = false;
    /**
     * Unboxed in handleMessage, so it must be non-null; when true, the dialog stays showing while
     * the installer starts.
     */
    private Boolean autoDismiss;

    public ApkDownloader(Context context, String downloadUrl, Boolean autoDismiss) {
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.saveDir = IMEUtils.getAppStorageDir();
        // The file name is appended with no separator added, so the file lands inside saveDir only
        // when that string ends with one.
        this.apkPath = this.saveDir + "ime_.apk";
        this.autoDismiss = autoDismiss;
    }

    public void show() {
        progressDialog = new Dialog(context, R.style.loadingDialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The views are looked up before startDownload runs, so the Handler's code 1 branch never
        // finds them unset.
        progressBar = progressDialog.findViewById(R.id.progress);
        percentText = progressDialog.findViewById(R.id.updatePercentTextView);
        currentSizeText = progressDialog.findViewById(R.id.updateCurrentTextView);
        totalSizeText = progressDialog.findViewById(R.id.updateTotalTextView);
        progressDialog.show();
        startDownload();
    }

    private void startDownload() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, and field
     * initializers run during construction, so ApkDownloader must be built on a thread with a
     * Looper (normally the main thread) for these UI calls.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(progress);
                    percentText.setText(progress + "%");
                    // The total_* values come from downloadedBytes and the current_* values from
                    // totalBytes, and the KB remainder is printed after the dot. For example,
                    // 3,670,016 bytes gives 3 MB with 3584 - 3072 = 512 KB left over, shown as
                    // "3.512MB/".
                    try {
                        //已下载部分的整MB数
                        int total_mb = downloadedBytes / 1024 / 1024;
                        //已下载部分MB之外的KB数
                        int total_kb = downloadedBytes / 1024 - total_mb * 1024;
                        //文件总大小的整MB数
                        int current_mb = totalBytes / 1024 / 1024;
                        //文件总大小MB之外的KB数
                        int current_kb = totalBytes / 1024 - current_mb * 1024;
                        //显示已下载大小
                        currentSizeText.setText(total_mb + "." + total_kb + "MB/");
                        //显示文件总大小
                        totalSizeText.setText(current_mb + "." + current_kb + "MB" );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    if (!autoDismiss)
                        progressDialog.dismiss();
                    installApk();
                    break;
                case 0:
                default:
                    // Code 0 is posted when the worker catches an IOException; the default branch
                    // sends any unknown code here too.
                    ToastAlone.showToast("下载失败");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    private void installApk() {
        File apkFile = new File(apkPath);
        // When the file is missing, nothing is shown and the process keeps running.
        if (apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The intent carries the APK MIME type so the system picks a package installer.
            // System.exit(0) ends the process right after startActivity returns.
            intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
            context.startActivity(intent);
            System.exit(0);
        }
    }

    private Runnable downloadTask = new Runnable() {

        public void run() {
            FileOutputStream fos = null;
            try {
                Logger2.logError("mdownApkRunnable");
                String sdPath = saveDir;
                Logger2.logError("savePath:" + sdPath);
                File path = new File(sdPath);
                // The directory is created before the stream opens, because FileOutputStream
                // throws FileNotFoundException (an IOException) for a missing parent, and that
                // would post code 0.
                if (!path.exists()) {
                    path.mkdirs();
                }
                String savePath = apkPath;
                File file = new File(savePath);
                // The target file is opened, and truncated, before the connection is made, so a
                // connection failure leaves an empty file at apkPath.
                fos = new FileOutputStream(file);
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                totalBytes = conn.getContentLength();
                System.out.println();
                InputStream is = conn.getInputStream();
                downloadedBytes = 0;
                // Reads in 1 KB chunks and posts one code 1 per chunk, so a 10 MB file queues
                // about 10,240 progress messages.
                byte bytes[] = new byte[1024];
                int number;
                while ((number = is.read(bytes)) != -1) {
                    downloadedBytes += number;
                    // For example, 512,000 of 2,048,000 bytes gives 0.25 * 100 = 25. With an
                    // unknown length of -1, the value comes out negative.
                    progress = (int) ((float) downloadedBytes / (totalBytes) * 100);
                    handler.sendEmptyMessage(1);
                    fos.write(bytes, 0, number);
                    // With a known length, completion is detected when the count exactly equals
                    // Content-Length. Code 2 is then posted and the loop stops.
                    if (downloadedBytes == (totalBytes)) {
                        handler.sendEmptyMessage(2);
                        break;
                    } else if (cancelled) {
                        file.delete();
                        break;
                    }
                }

                fos.close();
                is.close();
                // With an unknown length, the loop only ends at end of stream, and only then is
                // code 2 posted.
                if (number == -1 && totalBytes < 0) {
                    handler.sendEmptyMessage(2);
                }
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(0);
            } finally {
                // Covers the path where an exception skipped the close call inside the try block.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };

}
