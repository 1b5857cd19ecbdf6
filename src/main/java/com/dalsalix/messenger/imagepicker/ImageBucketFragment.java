/*
 * Lists the device's image folders (MediaStore buckets), showing each one's name, a cover
 * thumbnail and its image count. Loader -1 fetches distinct bucket ids and names for the list
 * adapter. Each row bound by BucketAdapter then starts a second loader whose id is the row
 * position, and its holder waits in pendingHolders until onCursorLoaded fills in the cover and
 * count. Tapping a row passes its bucket id and name to ImagePickActivity.openGridFragment.
 */
package com.dalsalix.messenger.imagepicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import unnamed.NonStoppingCursorLoader;
import unnamed.ResourceIds;
import unnamed.ViewUtils;

public class ImageBucketFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private BucketAdapter adapter;
	/**
	 * Maps a loader id, which is a list position, to the row holder awaiting that bucket's image
	 * query; an entry is removed when its query finishes or its loader is reset, and binding the
	 * same position again overwrites it.
	 */
	private HashMap<Integer, BucketViewHolder> pendingHolders = new HashMap<Integer, BucketViewHolder>();
	private LoaderManager loaderManager;
	/**
	 * Thumbnail side in pixels: 48dp converted for the screen density.
	 */
	private int thumbSize;
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		this.onCursorLoaded(loader, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loaderManager = getLoaderManager();
		thumbSize = ViewUtils.dp2px(getActivity(), 48.0F);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("照片");
		loadBuckets();
	}
	
	private void loadBuckets(){
		// Id -1 is the bucket list; initLoader reuses an existing loader on later onStart calls
		// instead of creating a new one.
		loaderManager.initLoader(-1, null, this);
	}
	
	private void loadBucketThumbs(int position, Bundle data, BucketViewHolder holder){
		pendingHolders.put(position, holder);
		// restartLoader replaces any earlier loader for this id, so the query always uses the
		// bucket now bound at this position.
		loaderManager.restartLoader(position, data, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		NonStoppingCursorLoader loader = null;
		if (id == -1) {
			// The bucket id is aliased to _id because CursorAdapter needs that column, and the
			// "distinct" query parameter asks the media provider for one row per bucket id and
			// name.
			Uri imagesUri = Media.EXTERNAL_CONTENT_URI.buildUpon()
					.appendQueryParameter("distinct", "true").build();

			String[] columns = { Media.BUCKET_ID + " AS _id",
					Media.BUCKET_DISPLAY_NAME };
			loader = new NonStoppingCursorLoader(getActivity(), imagesUri, columns,
					null, null, null);
		} else if (data.containsKey("bucketId")){
			Uri imagesUri = Media.EXTERNAL_CONTENT_URI;
			String[] columns = { Media._ID, MediaColumns.DATA };

			loader = new NonStoppingCursorLoader(getActivity(), imagesUri, columns,
					Media.BUCKET_ID + "=? AND " + MediaColumns.DATA + ">'/0'", new String[] { data.getString("bucketId")},
					null);
		}
		return loader;
	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		if (id == -1) {
			if (adapter == null) {
				adapter = new BucketAdapter(getActivity(), data);
				setListAdapter(adapter);
			} else {
				adapter.swapCursor(data);
			}
		} else {
			BucketViewHolder holder = pendingHolders.remove(id);
			if (holder != null) {
				// The last row of the unsorted query supplies the cover; an empty bucket, or a
				// cover file that no longer exists, leaves the row as bindView reset it, with no
				// thumbnail or count.
				if (data.moveToLast()) {
					File file = new File(data.getString(data.getColumnIndex(MediaStore.Images.Media.DATA)));
					if (file != null && file.exists()) {
						Uri uri = Uri.fromFile(file);
						// The task is kept on the holder so bindView can cancel it when the row is
						// reused.
						holder.loadTask = ImageLoader.getInstance().loadBitmap(holder.cover, uri, thumbSize, thumbSize);
						holder.countView.setText("(" + data.getCount() + ")");
					}
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		if (id == -1) {
			// A reset of the list loader removes the old cursor from the adapter; a row loader's
			// reset only drops its waiting holder.
			if (getListAdapter() != null) {
				((CursorAdapter) getListAdapter()).swapCursor(null);
			}
		} else {
			pendingHolders.remove(id);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The tag is the holder from newView, so bucketId is that of the bucket last bound to this
		// row.
		BucketViewHolder holder = (BucketViewHolder) v.getTag();
		Bundle args = new Bundle();
		args.putString("bucketId", holder.bucketId);
		args.putString("bucketName", holder.nameView.getText().toString());
		((ImagePickActivity)getActivity()).openGridFragment(args);
	}

	/**
	 * Per-row view references plus the bucket id currently bound and the thumbnail task in flight
	 * for it.
	 */
	private static final class BucketViewHolder {
		String bucketId;
		ImageView cover;
		TextView countView;
		TextView nameView;
		AsyncTask loadTask;
	}

	private class BucketAdapter extends CursorAdapter {

		public BucketAdapter(Context context, Cursor cursor) {
			super(context, cursor, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(ResourceIds.LayoutRes.imagebucket_listitem, null);
			BucketViewHolder holder = new BucketViewHolder();
			holder.cover = (ImageView) view.findViewById(ResourceIds.IdRes.bucket_cover);
			holder.nameView = (TextView) view.findViewById(ResourceIds.IdRes.bucket_name);
			holder.countView = (TextView) view.findViewById(ResourceIds.IdRes.image_count);
			view.setTag(holder);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			BucketViewHolder holder = (BucketViewHolder) view.getTag();
			holder.bucketId = cursor.getString(cursor.getColumnIndex("_id"));
			holder.cover.setImageResource(ResourceIds.ColorRes.black);
			holder.nameView.setText(cursor.getString(cursor
					.getColumnIndex(Media.BUCKET_DISPLAY_NAME)));
			holder.countView.setText(null);
			holder.cover.setImageResource(ResourceIds.ColorRes.top_dialog_bg_color);
			// Cancelling the earlier task stops the previous bucket's thumbnail from landing in a
			// reused row.
			if (holder.loadTask != null) {
				holder.loadTask.cancel(true);
			}
			Bundle data = new Bundle();
			data.putString("bucketId", holder.bucketId);
			// The cursor position, counted from 0, serves as the loader id, so it never clashes
			// with the list loader's -1.
			loadBucketThumbs(cursor.getPosition(), data, holder);
		}
	}

}
