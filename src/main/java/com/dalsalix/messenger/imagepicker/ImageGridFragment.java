/*
 * Shows the images of one bucket as a grid and lets the user select several, preview them, edit
 * one, or return the selection. Bucket id, name and photo limit come from the arguments or, after
 * recreation, from saved state. Loader -2 queries that bucket, largest _ID first, and GridAdapter
 * binds each row to an ImageGridItem that reports taps and checkbox changes back here.
 * selectedUris is the shared selection: it restores checkboxes on bind, drives the enabled state
 * of the preview, pick and edit buttons, and goes to ImagePreviewActivity (request 2) or
 * EditPictureActivity (request 0), whose results either finish ImagePickActivity or replace the
 * selection.
 */
package com.dalsalix.messenger.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsalix.messenger.ui.BaseFrag;

import java.io.File;
import java.util.ArrayList;

import unnamed.MessageDialog2;
import unnamed.NonStoppingCursorLoader;
import unnamed.ResourceIds;

/**
 * 用于选择照片
 * 
 */
public class ImageGridFragment extends BaseFrag 
								implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ImageGridItem.ImageGridListener {

	private String bucketId;
	private String bucketName;
	private LoaderManager loaderManager;
	private GridAdapter adapter;
	private GridView gridView;
	private Button previewButton;
	private Button pickButton;
	private Button editButton;
	private RelativeLayout chooseCompleteLayout;
	/**
	 * Selected images as file Uris in the order they were checked; contains and remove compare
	 * Uris by equality, so bindView builds them the same way with Uri.fromFile.
	 */
	private ArrayList<Uri> selectedUris = new ArrayList<Uri>();
	/**
	 * 0 means the caller gave no limit; onItemCheckedChanged then uses 9.
	 */
	private int maxPhotoNum;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		this.onImageCursorLoaded(loader, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			bucketId = getArguments().getString("bucketId");
			bucketName = getArguments().getString("bucketName");
			maxPhotoNum = getArguments().getInt("choose_photo_num", 0);
		} else {
			bucketId = savedInstanceState.getString("bucketId");
			bucketName = savedInstanceState.getString("bucketName");
			maxPhotoNum = savedInstanceState.getInt("choose_photo_num", 0);
		}
		// Without a bucket id the picker is cancelled and loaderManager stays null, which
		// onActivityCreated checks before starting the query.
		if(TextUtils.isEmpty(bucketId)){
			((ImagePickActivity) getActivity()).finishWithCancel();
			
		} else {
			loaderManager = getLoaderManager();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceIds.LayoutRes.frag_image_grid, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(bucketName);
		// false shows the progress container until a cursor arrives and showProgress(true) hides
		// it.
		showProgress(false);
		gridView = (GridView) view.findViewById(ResourceIds.IdRes.gridview);
		pickButton = (Button) view.findViewById(ResourceIds.IdRes.pick);
		editButton = (Button) view.findViewById(ResourceIds.IdRes.edit);
		previewButton= (Button) view.findViewById(ResourceIds.IdRes.preview);
		chooseCompleteLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.rl_choose_complete);
		// Runs after gridView is assigned because setEmptyText reads its empty view.
		setEmptyText(ResourceIds.StringRes.image_not_found);
		previewButton.setOnClickListener(this);
		pickButton.setOnClickListener(this);
		// Edit is enabled only while exactly one image is selected.
		editButton.setEnabled(false);
		editButton.setOnClickListener(this);
		// In QR-code mode the layout holding the completion controls is hidden and a single tap
		// returns the image.
		if (ImagePickActivity.chooseQrcode) {
			chooseCompleteLayout.setVisibility(View.GONE);
		}else {
			chooseCompleteLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (loaderManager != null) {
			loaderManager.initLoader(-2, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		NonStoppingCursorLoader loader = null;
		if (id == -2) {
			Uri imagesUri = Media.EXTERNAL_CONTENT_URI;
			String[] columns = { Media._ID, MediaColumns.DATA };
			// Only id -2 builds a loader; every other id returns null.
			loader = new NonStoppingCursorLoader(getActivity(), imagesUri,
					columns, Media.BUCKET_ID + "=? AND " + MediaColumns.DATA + ">'/0'", new String[] { bucketId }, Media._ID + " DESC");
		}
		return loader;
	}

	public void onImageCursorLoaded(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		if (id == -2) {
			if (adapter == null) {
				adapter = new GridAdapter(getActivity(), data);
				gridView.setAdapter(adapter);
			} else {
				adapter.swapCursor(data);
			}
		}
		// Runs for every finished load, so the progress container is hidden once any cursor
		// arrives.
		showProgress(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			adapter.swapCursor(null);
		}
		showProgress(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds.IdRes.preview) {
			Intent previewIntent = new Intent(getActivity(), ImagePreviewActivity.class);
			previewIntent.putParcelableArrayListExtra("selectUris",selectedUris);
			previewIntent.putExtra("choose_photo_num", maxPhotoNum);
			startActivityForResult(previewIntent, 2);
			
		} else if (id == ResourceIds.IdRes.pick) {
			Intent result = new Intent();
			result.setDataAndType(selectedUris.get(0), "image/*");
			result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedUris);
			((ImagePickActivity) getActivity()).finishWithResult(result);
			
		} else if (id == ResourceIds.IdRes.edit) {
			Intent editIntent = new Intent(getActivity(), EditPictureActivity.class);
			editIntent.putExtra("picture_uri", selectedUris.get(0));
			// Request code 0 identifies the edit result in onActivityResult.
			startActivityForResult(editIntent, 0);
		}
	}
	
	@Override
	public void onClick(View view, int position, long itemId, Uri uri) {
		// The tapped image is returned at once as a single Uri in EXTRA_STREAM, not as a list, and
		// no preview is opened.
		if (ImagePickActivity.chooseQrcode) {
			Intent result = new Intent();
			result.putExtra(Intent.EXTRA_STREAM, uri);
			((ImagePickActivity) getActivity()).finishWithResult(result);
		}else {
			Intent previewIntent = new Intent(getActivity(),ImagePreviewActivity.class);
			previewIntent.putParcelableArrayListExtra("selectUris",selectedUris);
			// The bucket and position let the preview open on the tapped image, with the current
			// selection and limit passed along.
			previewIntent.putExtra("bucketId", bucketId);
			previewIntent.putExtra("position", position);
			previewIntent.putExtra("choose_photo_num", maxPhotoNum);
			startActivityForResult(previewIntent, 2);
		}
	}

	@Override
	public void onItemCheckedChanged(CompoundButton checkbox, int position,
			long itemId, Uri uri, boolean checked) {
		// Adding only when absent and removing only when present keeps each Uri in the list at
		// most once.
		if (selectedUris.contains(uri)) {
			if (!checked) {
				selectedUris.remove(uri);
			}
		} else {
			if (checked) {
				selectedUris.add(uri);
			}
		}

		int count = selectedUris.size();
		editButton.setEnabled(count == 1);
		// Example: with maxPhotoNum 0 the limit is 9; checking a tenth image makes count 10, so
		// the prompt is shown and the box is unchecked, which calls back into this method with
		// checked false and removes the Uri, bringing the count back to 9.
		int maxSelectPhotoNum = maxPhotoNum != 0 ? maxPhotoNum : 9;
		if (count == 0) {
			pickButton.setText(ResourceIds.StringRes.image_pick);
			pickButton.setEnabled(false);
			previewButton.setEnabled(false);
		} else if (count > maxSelectPhotoNum) {
			MessageDialog2.Builder builder = new MessageDialog2.Builder(
					checkbox.getContext());
			builder.setMessage(getString(ResourceIds.StringRes.image_pick_count_prompt,
					maxSelectPhotoNum));
			builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.build().show();
			checkbox.setChecked(false);
			selectedUris.remove(uri);
		} else {
			previewButton.setEnabled(true);
			pickButton.setEnabled(true);
			pickButton.setText(getString(ResourceIds.StringRes.image_pick) + "(" + count + ")");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (2 == requestCode) {
			if(resultCode == Activity.RESULT_OK) {
				((ImagePickActivity) getActivity()).finishWithResult(data);
				
			} else if(resultCode == Activity.RESULT_CANCELED) {
				// On cancel the preview returns its current selection in EXTRA_STREAM; it replaces
				// the list, and invalidating the adapter rebinds the cells so their checkboxes
				// match. The button states are then set by the same rules as in
				// onItemCheckedChanged, without the limit check.
				selectedUris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				adapter.notifyDataSetInvalidated();
				int count = selectedUris.size();
				editButton.setEnabled(count == 1);
				if (count == 0) {
					pickButton.setText(ResourceIds.StringRes.image_pick);
					pickButton.setEnabled(false);
					previewButton.setEnabled(false);
				} else {
					previewButton.setEnabled(true);
					pickButton.setEnabled(true);
					pickButton.setText(getString(ResourceIds.StringRes.image_pick) + "("
							+ count + ")");
				}
			}
		}else if(requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
			// The edited picture replaces the whole selection and is returned at once, in the same
			// data and EXTRA_STREAM form as the pick button uses.
			Uri picUri = data.getParcelableExtra("picture_uri");
			if (picUri != null) {
				selectedUris.clear();
				selectedUris.add(picUri);
				Intent result = new Intent();
				result.setDataAndType(selectedUris.get(0), "image/*");
				result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedUris);
				((ImagePickActivity) getActivity()).finishWithResult(result);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate reads these three keys back whenever savedInstanceState is non-null, in
		// preference to the arguments.
		outState.putString("bucketId", bucketId);
		outState.putString("bucketName", bucketName);
		outState.putInt("choose_photo_num", maxPhotoNum);
	}

	public void setEmptyText(int resId) {
		TextView empty = (TextView) gridView.getEmptyView();
		if (empty == null) {
			empty = new TextView(getActivity());
			empty.setTextAppearance(getActivity(), android.R.attr.textAppearanceSmall);
		}
		empty.setText(resId);
	}

	/**
	 * hasData true hides the progress container and false shows it; nothing happens before the
	 * fragment's view exists.
	 */
	public void showProgress(boolean hasData) {
		View view = getView();
		if (view != null) {
			view.findViewById(ResourceIds.IdRes.progressContainer).setVisibility(hasData ? View.GONE : View.VISIBLE);
		}
	}

	private class GridAdapter extends CursorAdapter {

		public GridAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ImageGridItem layout = new ImageGridItem(context);
			layout.setListener(ImageGridFragment.this);
			return layout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			long imageId = cursor.getLong(cursor.getColumnIndex(MediaColumns._ID));
			String dataUrl = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
			// setData runs only when the file exists, and its Uri is built with Uri.fromFile so
			// that selectedUris.contains can restore the checkbox.
			File imagefile = new File(dataUrl);
			if(imagefile != null && imagefile.exists()){
				Uri uri = Uri.fromFile(imagefile);
				((ImageGridItem)view).setData(cursor.getPosition(), imageId, uri, selectedUris.contains(uri));
			}
		}
	}
}
