/*
 * Shows one file described by a FileInfo taken from the launching intent. If the local file at
 * fileInfo.name already exists, plain text opens in TxtViewerFragment and other types get a title
 * plus FileDownloadFragment; if it does not exist, only the download fragment is shown. The
 * download fragment reports back through DownloadCallback, and each report rebuilds the options
 * dialog so its open-with entry matches whether the file now exists. The dialog opens from the
 * title bar's right button or the menu key, and its open-with action hands the file to another app
 * through ACTION_VIEW.
 */
package com.dalsalix.messenger.ui.file;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFragmentAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.io.File;

import unnamed.FileInfo;
import unnamed.FileMoreDialog;
import unnamed.R;

public class FileAct extends BaseFragmentAct implements FileDownloadFragment.DownloadCallback {

	private TitleBarLayout titleBar;
	private FileMoreDialog optionDialog;
	
	private FileInfo fileInfo = new FileInfo();

	/**
	 * Name of the SharedPreferences file where FileDownloadFragment records each downloaded remote
	 * path mapped to its local path.
	 */
	public static String FILE_PREF_NAME = "file_download";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.black)));
		setContentView(R.layout.act_file);

		titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setOnRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (optionDialog != null) {
					optionDialog.show();
				}
			}
		});

		// Any exception during setup, such as a null or wrongly typed extra, is only printed, and
		// the activity then stays open with no fragment.
		try {
			if (getIntent() != null) {
				fileInfo = (FileInfo) getIntent().getSerializableExtra(FileInfo.FILE_INFO_KEY);
			}

			// The dialog is built before a fragment is chosen so the menu works on every path; its
			// open-with entry is enabled only if the file exists at this moment.
			setupOptionDialog();

			if (isFileExisting()) {
				// Plain text is compared against MIME_TEXT_PLAIN.
				if (TextUtils.equals(FileInfo.MIME_TEXT_PLAIN, fileInfo.mimeType)) {
					showTxtViewer();
				} else {
					showTitleAndDownload();
				}
			} else {
				showDownloadFragment();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showTxtViewer() {
		titleBar.setTitle(fileInfo.extra);

		TxtViewerFragment frag = TxtViewerFragment.newInstance(fileInfo);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
	}

	private void showTitleAndDownload() {
		titleBar.setTitle(fileInfo.extra);
		showDownloadFragment();
	}

	private void showDownloadFragment() {
		FileDownloadFragment frag = FileDownloadFragment.newInstance(fileInfo);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
	}

	/**
	 * fileInfo.name is used as a full local path, not as a display name.
	 */
	private boolean isFileExisting() {
		File file = new File(fileInfo.name);
		return file.exists();
	}

	@Override
	public void onTxtDownloaded() {
		// The file now exists, so a fresh dialog is built with open-with enabled; it replaces the
		// earlier dialog instance.
		setupOptionDialog();
		showTxtViewer();
	}

	@Override
	public void onFileDownloaded() {
		setupOptionDialog();
		titleBar.setTitle(fileInfo.extra);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// This only opens the dialog. While the dialog is showing it receives the key itself, and
		// its own key listener closes it.
		if (keyCode == KeyEvent.KEYCODE_MENU && optionDialog != null && !optionDialog.isShowing()) {
			optionDialog.show();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	private void setupOptionDialog() {
		optionDialog = new FileMoreDialog(this, R.style.DownToUpSlideDialog);
		if (isFileExisting()) {
			optionDialog.enableOpenOther();
		}
		optionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU && optionDialog.isShowing()) {
					optionDialog.dismiss();
					return true;
				}
				return false;
			}
		});
		optionDialog.setListener(new FileMoreDialog.FileOperationListener() {

			@Override
			public void onOpenOther(int remoteLogId) {
				// Only id 0 opens the file; any other value does nothing.
				switch (remoteLogId) {
				case 0:
					File file = new File(fileInfo.name);
					if (file.exists()) {
						try {
							// The stored mimeType is passed as it is, with no fallback from the
							// file extension. A failure to start an activity shows the no-app
							// toast.
							Uri uri = Uri.fromFile(file);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri, fileInfo.mimeType);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							ToastAlone.showToast(FileAct.this, R.string.file_no_app_for_opening, Toast.LENGTH_SHORT);
						}

					}
					break;

				default:
					break;
				}
			}
		});

	}
}
