/*
 * Adapts a list of download tasks to rows that each show a task's name and URL with a restart
 * button. Binding a row asks DownloadManager to download that task's URL with a callback tied to
 * the row's title view, and the restart button repeats the same call. Rows are recycled, so the
 * title carries the URL as its tag and the callback only writes text when the reported URL still
 * matches it.
 */
package com.dalsalix.base.download.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalsalix.base.download.DownloadCallback;
import com.dalsalix.base.download.DownloadManager;
import com.dalsalix.base.download.DownloadTask;

import java.io.File;
import java.util.LinkedList;

import unnamed.R;

public class DownloadListAdapter extends BaseAdapter{
	
	private LinkedList<DownloadTask> items;
	private Context context;
	
	public DownloadListAdapter(Context context) {
		this.context = context;
	}
	public void setItems(LinkedList<DownloadTask> items) {
		this.items=items;
	}
	@Override
	public int getCount() {
		// A null list, before setItems is called, counts as empty.
		return items == null ? 0 : items.size();
	}
	@Override
	public Object getItem(int position) {
		// getView reads items directly from the list instead of through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=View.inflate(context, R.layout.download_item, null);
			holder.title=(TextView) convertView.findViewById(R.id.download_item_title);
			holder.restartButton=(Button) convertView.findViewById(R.id.download_item_restart);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		final DownloadTask task=items.get(position);
		// Tags the title with the URL before any callback can fire, so a recycled view's older
		// callbacks see the new URL and stop writing.
		holder.title.setTag(task.getUrl());
		holder.title.setText(task.getName()+ "   当前的进度-----" +task.getUrl());
		final DownloadProgressCallback callback=new DownloadProgressCallback(holder.title);
		// Runs on every bind, including when a row scrolls back into view, each time with a fresh
		// callback.
		DownloadManager.getInstance(context).download(task.getUrl(), null, null,callback);
		holder.restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadManager.getInstance(context).download(task.getUrl(), null, null,callback);
			}
		});
		return convertView;
	}

	private class DownloadProgressCallback implements DownloadCallback{
		private TextView textView;
		DownloadProgressCallback(TextView textView){
			this.textView=textView;
		}
		@Override
		public void onProgress(String url, int process) {
			String biaoshi=(String) textView.getTag();
			// Drops updates for a URL that is no longer the one this row shows.
			if(biaoshi.equals(url)){
				textView.setText(process+"   当前的进度"+biaoshi);
			}
		}
		@Override
		public void onCompleted(File file) {

		}
		@Override
		public void onFailed(String url) {
			if(((String) textView.getTag()).equals(url)){
				textView.setText("下载失败");
			}
		}
	}
	private class ViewHolder{
		TextView title;
		Button restartButton;
	}
}
