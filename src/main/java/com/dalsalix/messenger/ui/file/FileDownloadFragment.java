/*
 * Downloads the remote file at fileInfo.path through DownloadManagerCompat, shows its progress,
 * and then moves the result to the local path fileInfo.name. If the host activity implements
 * DownloadCallback, it is told on completion whether the file was plain text. A plain-text
 * download starts as soon as the view is created. For other types it waits for the button, which
 * opens the file instead if it already exists. Failure, timeout, or an id of -1 from download()
 * shows a toast and then posts message 31 to the handler, which opens fileInfo.path in a browser.
 */
package com.dalsalix.messenger.ui.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.utils.DownloadManagerCompat;
import com.dalsalix.messenger.utils.FileTypeUtils;
import com.dalsalix.messenger.utils.ToastAlone;

import java.io.File;

import unnamed.FileInfo;
import unnamed.FileUtils2;
import unnamed.R;

public class FileDownloadFragment extends BaseFrag implements View.OnClickListener, DownloadManagerCompat.DownloadListener {

	private FileInfo fileInfo;

	private Button downloadButton;
	private ImageView fileIcon;
	private ProgressBar progressBar;
	private TextView messageView;
	private TextView pathView;
	private LinearLayout progressLayout;
	private ImageButton stopButton;
	private View tipsView;

	/**
	 * -1 until a download has been requested. The stop button and onDestroy cancel whatever id is
	 * stored here.
	 */
	private long downloadId = -1;

	private DownloadCallback callback;

	public static FileDownloadFragment newInstance(FileInfo fileInfo) {
		FileDownloadFragment frag = new FileDownloadFragment();

		Bundle args = new Bundle();
		args.putSerializable(FileInfo.FILE_INFO_KEY, fileInfo);

		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// For hosts that do not implement DownloadCallback, callback stays null, and completion
		// only updates this fragment's views.
		if (activity instanceof DownloadCallback) {
			callback = (DownloadCallback) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey(FileInfo.FILE_INFO_KEY)) {
			fileInfo = (FileInfo) getArguments().getSerializable(FileInfo.FILE_INFO_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_download_file, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		fileIcon = (ImageView) view.findViewById(R.id.file_icon);
		downloadButton = (Button) view.findViewById(R.id.download_btn);
		messageView = (TextView) view.findViewById(R.id.download_message);
		progressLayout = (LinearLayout) view.findViewById(R.id.download_progress_layout);
		progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
		stopButton = (ImageButton) view.findViewById(R.id.stop_loading);
		tipsView = view.findViewById(R.id.tips);
		pathView = (TextView) view.findViewById(R.id.file_path);

		messageView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);

		// Only the displayed text changes: the external storage directory prefix is swapped for a
		// short label, so "/storage/emulated/0/Download/a.txt" shows as label + "/Download/a.txt".
		// fileInfo.name itself is left as it was.
		String filePath=fileInfo.name.replace(Environment.getExternalStorageDirectory().getPath(), "sd卡");
		pathView.setText("文件路径:"+filePath);
		
		String mimeType = fileInfo.mimeType;
		// FileAct shows this fragment for plain text only when the local file is missing, so text
		// is fetched without waiting for a tap.
		if (TextUtils.equals(FileInfo.MIME_TEXT_PLAIN, mimeType)) {
			tipsView.setVisibility(View.GONE);
			startDownload();
		}

		File file = new File(fileInfo.name);
		if (file.exists()) {
			downloadButton.setText(R.string.file_open);
			fileIcon.setImageResource(R.drawable.ic_file_message_loaded);
		}
		
		bindClickListeners();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(FileInfo.FILE_INFO_KEY, fileInfo);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Leaving the screen cancels a running download, and the call is made even if the id is
		// still -1.
		DownloadManagerCompat.getInstance(getActivity()).cancelDownload(downloadId);

		super.onDestroy();
	}

	public void bindClickListeners() {
		downloadButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
	}

	/**
	 * The handler is created with the fragment and bound to the creating thread's looper. Posting
	 * to it defers the browser launch until the current callback has returned.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 31:
				// 下载失败后改用浏览器下载
				ToastAlone.showToast(getActivity(), "请在下面的下载时手动输入文件名:" + fileInfo.extra);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// fileInfo.path is the remote address, so the browser downloads the file itself.
				// That is why the toast asks the user to type the name from fileInfo.extra.
				intent.setData(Uri.parse(fileInfo.path));
				startActivity(intent);
				break;

			default:
				break;
			}
		};

	};

	/**
	 * A null path shows a toast and closes the host activity without starting anything.
	 */
	private void startDownload() {
		String path = fileInfo.path;
		if (path == null) {
			ToastAlone.showToast(getActivity(), R.string.file_download_fail, Toast.LENGTH_SHORT);
			getActivity().finish();
		} else {
			Uri source = Uri.parse(path);
			DownloadManagerCompat.Request request = new DownloadManagerCompat.Request(source, this).showNotificationOnDownloaded(false).showNotificationOnDownloading(false);

			downloadId = DownloadManagerCompat.getInstance(getActivity()).download(request);
			// The -1 and 0 checks are separate: -1 falls back to the browser, and 0 finishes the
			// host activity.
			if (downloadId == -1) {
				ToastAlone.showToast(getActivity(), R.string.file_download_fail, Toast.LENGTH_SHORT);
				Message msg = new Message();
				msg.what = 31;
				messageHandler.sendMessage(msg);
			}
			
			if(downloadId == 0){
				getActivity().finish();
			}
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.download_btn) {
			File file = new File(fileInfo.name);
			if (file.exists()) {
				try {
					Uri uri = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String mimeType = fileInfo.mimeType;
					// If mimeType is empty, a type is derived from the file name in
					// fileInfo.extra.
					intent.setDataAndType(uri, TextUtils.isEmpty(mimeType) ? FileTypeUtils.getFileFormatByFileName(fileInfo.extra) : mimeType);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					ToastAlone.showToast(getActivity(), R.string.file_no_app_for_opening, Toast.LENGTH_SHORT);
				}
			} else {
				startDownload();
			}

		} else if (viewId == R.id.stop_loading) {
			// The views are reset before cancelling. downloadId is not cleared, so onDestroy later
			// cancels the same id again.
			progressBar.setProgress(0);
			messageView.setText(R.string.file_download_message);
			downloadButton.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
			DownloadManagerCompat.getInstance(getActivity()).cancelDownload(downloadId);
		}
	}

	@Override
	public void onStart(long arg0) {
		downloadButton.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgress(long arg0, int soFar, int total) {
		if (soFar > 0 && total > 0) {
			progressBar.setIndeterminate(false);
			// Multiplying by 100.0 makes the arithmetic double, so a large soFar cannot overflow
			// int before the division; for example, 512 of 2048 bytes gives 25. A zero or negative
			// size switches the bar to indeterminate.
			progressBar.setProgress((int) ((soFar * 100.0) / total));
			messageView.setText(getString(R.string.file_download_message) + FileUtils2.formatSize(soFar) + "/" + FileUtils2.formatSize(total));
		} else {
			progressBar.setIndeterminate(true);
		}
	}

	@Override
	public void onComplete(long arg0, String localUri) {
		Uri uri = Uri.parse(localUri);

		// Keeps everything up to and including the last slash, so "/sdcard/x/a.txt" gives
		// "/sdcard/x/". The directory is created before the rename moves the file there.
		String dirName = fileInfo.name.substring(0, fileInfo.name.lastIndexOf("/") + 1);
		File dirFile = new File(dirName);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		// Moves the file from the path in the download's local URI to fileInfo.name; the result of
		// the rename is not checked.
		FileUtils2.renameFile(uri.getPath(), fileInfo.name);
		// Records the remote path mapped to the local path. commit() writes synchronously, on this
		// thread.
		SharedPreferences pref = getActivity().getSharedPreferences(FileAct.FILE_PREF_NAME, Context.MODE_MULTI_PROCESS);
		Editor prefEditor = pref.edit();
		prefEditor.putString(fileInfo.path, fileInfo.name);
		prefEditor.commit();

		downloadButton.setText(R.string.file_open);
		fileIcon.setImageResource(R.drawable.ic_file_message_loaded);

		downloadButton.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);

		// The MIME type decides which callback runs: plain text makes FileAct swap in the text
		// viewer, and other types only update the title and dialog.
		if (TextUtils.equals(fileInfo.mimeType, FileInfo.MIME_TEXT_PLAIN)) {
			if (callback != null) {
				callback.onTxtDownloaded();
			}
		} else {
			if (callback != null) {
				callback.onFileDownloaded();
			}
		}
	}

	@Override
	public void onFailed(long arg0, int arg1) {
		// Same recovery as a -1 id: restore the button, show a toast, then fall back to the
		// browser.
		downloadButton.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);

		ToastAlone.showToast(getActivity(), R.string.file_download_fail, Toast.LENGTH_SHORT);
		Message msg = new Message();
		msg.what = 31;
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onTimeout(long arg0) {
		downloadButton.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);

		ToastAlone.showToast(getActivity(), R.string.file_download_fail, Toast.LENGTH_SHORT);
		Message msg = new Message();
		msg.what = 31;
		messageHandler.sendMessage(msg);
	}

	/**
	 * Implemented by the host activity; exactly one of these methods is called for each completed
	 * download.
	 */
	public interface DownloadCallback {
		public void onTxtDownloaded();

		public void onFileDownloaded();
	}
}
