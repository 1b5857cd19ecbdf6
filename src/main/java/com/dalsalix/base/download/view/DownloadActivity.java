/*
 * Lists the download tasks held by the shared DownloadManager in a ListView and registers as its
 * listener, so each list-change event reloads the tasks into the adapter and redraws the rows.
 */
package com.dalsalix.base.download.view;

import android.widget.ListView;

import com.dalsalix.base.download.DownloadListener;
import com.dalsalix.base.download.DownloadManager;
import com.dalsalix.base.download.DownloadTask;
import com.dalsalix.base.view.BaseActivity;

import java.util.LinkedList;

import unnamed.R;

public class DownloadActivity extends BaseActivity implements DownloadListener{

	private ListView downloadList;
	private DownloadListAdapter adapter;
	@Override
	protected void initData() {
		downloadList=(ListView) findViewById(R.id.download_list);
	}
	@Override
	protected void initView() {
		// Uses downloadList, which initData looks up, so initData must have run before this
		// method.
		DownloadManager.getInstance(this).addListener(this);
		LinkedList<DownloadTask> list= DownloadManager.getInstance(this).getTasks();
		adapter=new DownloadListAdapter(this);
		adapter.setItems(list);
		downloadList.setAdapter(adapter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.download;
	}
	@Override
	public void onDownloadListChanged() {
		// Fetches the task list again rather than keeping the earlier reference, then has the list
		// rebind every row.
		LinkedList<DownloadTask> list= DownloadManager.getInstance(this).getTasks();
		adapter.setItems(list);
		adapter.notifyDataSetChanged();
	}
}
