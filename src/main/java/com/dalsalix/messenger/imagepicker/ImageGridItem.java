/*
 * Grid cell showing one image thumbnail and a selection checkbox, which passes image taps and user
 * checkbox changes to an ImageGridListener along with the cell's current position, id and Uri. The
 * adapter calls setData each time it reuses the cell; in QR-code mode the checkbox is hidden.
 */
package com.dalsalix.messenger.imagepicker;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import unnamed.ResourceIds;
import unnamed.ViewUtils;

public class ImageGridItem extends RelativeLayout implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private ImageView imageView = null;
	private CompoundButton selectBox = null;
	private ImageGridListener listener;
	private int position;
	private long itemId;
	private Uri uri;
	/**
	 * The running thumbnail load, cancelled when the cell is rebound so an earlier image cannot
	 * replace the new one.
	 */
	private AsyncTask loadTask; 
	/**
	 * True only while setData sets the checkbox, so restoring the saved selection is not reported
	 * as a user change.
	 */
	private boolean suppressCallback = false;
	private int thumbSize;
			
	public ImageGridItem(Context context) {
		this(context, null);
	}

	public ImageGridItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageGridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		thumbSize = ViewUtils.dp2px(context, 48.0F);
		LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.imagelist_griditem, this);
		imageView = (ImageView) findViewById(ResourceIds.IdRes.image);
		imageView.setOnClickListener(this);
		selectBox = (CompoundButton) findViewById(ResourceIds.IdRes.select);
		selectBox.setOnCheckedChangeListener(this);
		if (ImagePickActivity.chooseQrcode) {
			selectBox.setVisibility(View.GONE);
		}else {
			selectBox.setVisibility(View.VISIBLE);
		}
	}

	public void setData(int position, long itemId, Uri uri, boolean isSelected) {
		this.position = position;
		this.itemId = itemId;
		this.uri = uri;
		// Placeholder colour shown until the new thumbnail loads.
		imageView.setImageResource(ResourceIds.ColorRes.top_dialog_bg_color);
		if(loadTask != null){
			loadTask.cancel(true);
		}
		loadTask = ImageLoader.getInstance().loadBitmap(imageView, uri, thumbSize, thumbSize);
		// keep programmatic state changes from reaching the listener
		suppressCallback = true;
		selectBox.setChecked(isSelected);
		suppressCallback = false;
		
	}

	public void setListener(ImageGridListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onClick(v, position, itemId, uri);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A change is reported only when a listener is set and the change did not come from
		// setData.
		if (listener != null && !suppressCallback) {
			listener.onItemCheckedChanged(buttonView, position, itemId, uri,
					isChecked);
		}
	}

	/**
	 * Implemented by ImageGridFragment; onItemCheckedChanged receives the checkbox itself so the
	 * listener can uncheck it again when the limit is exceeded.
	 */
	public interface ImageGridListener {
		public void onItemCheckedChanged(CompoundButton checkbox, int position,
				long itemId, Uri uri, boolean isChecked);

		public void onClick(View view, int position, long itemId, Uri uri);
	}
}
