package com.dalsalix.messenger.ui.file;

import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.utils.CharsetDetectorUtils;

import java.io.File;
import java.io.IOException;

import unnamed.FileInfo;
import unnamed.R;

public class TxtViewerFragment extends BaseFrag {
	protected WebView webView;
	protected View centerProgress;
	protected ProgressBar topProgress;
	
	/**
	 * Keeps this empty FileInfo when the arguments lack the key.
	 */
	private FileInfo fileInfo = new FileInfo();

	public static TxtViewerFragment newInstance(FileInfo fileInfo) {
		TxtViewerFragment frag = new TxtViewerFragment();

		Bundle args = new Bundle();
		args.putSerializable(FileInfo.FILE_INFO_KEY, fileInfo);

		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey(FileInfo.FILE_INFO_KEY)) {
			fileInfo = (FileInfo) getArguments().getSerializable(FileInfo.FILE_INFO_KEY);
		}

		// Changes the pixel format of the whole host window, not just this fragment's view.
		getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_txt_viewer, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		topProgress = (ProgressBar) view.findViewById(R.id.top_progress);

		webView = (WebView) view.findViewById(R.id.webview);
		centerProgress = view.findViewById(R.id.center_progress);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebChromeClient(new ProgressChromeClient());

		File file = new File(fileInfo.name);
		// Detection runs before the existence check, so it is attempted even for a missing file.
		webView.getSettings().setDefaultTextEncodingName(detectEncoding(file));

		// If the file is missing nothing is loaded, and both progress views stay visible.
		if (file.exists()) {
			webView.loadUrl(Uri.fromFile(file).toString());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(FileInfo.FILE_INFO_KEY, fileInfo);
		super.onSaveInstanceState(outState);
	}

	private String detectEncoding(File file) {
		// This default is returned only when detection throws IOException; otherwise whatever
		// detectCharset returns is used.
		String encodingString = "gb2312";
		try {
			encodingString = CharsetDetectorUtils.detectCharset(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encodingString;
	}

	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Below 100 only the top bar moves, while the center progress view stays until loading
			// finishes.
			if (newProgress == 100) {
				if (topProgress != null) {
					topProgress.setVisibility(View.GONE);
				}
				if (centerProgress != null) {
					centerProgress.setVisibility(View.GONE);
				}
			} else {
				if (topProgress != null) {
					topProgress.setProgress(newProgress);
				}
			}
		}
	}
}
