/*
 * The camera entry of the send panel. setLabel stores the jid, makes an output file URI and starts
 * the system camera with it, using the request code given to setIconResource. When the matching
 * result arrives, the picture file is checked, handed to the media scanner and sent through the
 * inherited sendImage. The URI and the request code are saved with the instance state, so a
 * fragment recreated while the camera is open can still match the result and find the picture.
 */
package com.dalsalix.messenger.message.sendpanel.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.FileUtils2;
import unnamed.ResourceIds;

public class CameraPluginInteractFragment extends PhotoPluginInteractFragment {
	
	private Uri pictureUri;
	/**
	 * This is separate from the parent's private request code, and this class's onActivityResult
	 * matches only this value.
	 */
	private int requestCode2;
	public static String KEY_PICTURE_URI = "pictureUri";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A URI that is already set is kept, and the saved one is ignored.
		if(null == pictureUri && null != savedInstanceState){
			if(savedInstanceState.containsKey(KEY_PICTURE_URI)){
				pictureUri = savedInstanceState.getParcelable(KEY_PICTURE_URI);
			}
		}
		if(null != savedInstanceState){
			// If the key is absent, the current value is kept.
			requestCode2 = savedInstanceState.getInt("requestCode2", requestCode2);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(null != pictureUri){
			outState.putParcelable(KEY_PICTURE_URI, pictureUri);
		}
		outState.putInt("requestCode2", requestCode2);
	}

	@Override
	public String getTitle() {
		return getResources().getString(ResourceIds.StringRes.app_plugin_camera);
	}

	@Override
	public Drawable getIcon() {
		return getResources().getDrawable(ResourceIds.DrawableRes.ic_app_panel_camera_normal);
	}

	@Override
	public void setLabel(String label, boolean keepInfo) {
		this.jid = label;
		pictureUri = ImageUtils.getOutputMediaFileUri();
		if(null != pictureUri){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
			startActivityForResult(intent, requestCode2);
		} else {
			ToastAlone.showToast(getActivity(), "请检查SD卡是否可用");
		}
	}

	@Override
	public void setIconResource(int iconRequestCode) {
		this.requestCode2 = iconRequestCode;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == this.requestCode2 && resultCode == Activity.RESULT_OK){
			// Without an output URI, the picture location is taken from the result intent's data,
			// if it has any.
			if(null == pictureUri){
				if(null != data && null != data.getData()){
					pictureUri = data.getData();
				}
			} else {
				// An OK result with no file at the path still counts as a failure: a toast is
				// shown and nothing is sent.
				if(FileUtils2.fileExists(pictureUri.getSchemeSpecificPart())){
					MediaScannerConnection.scanFile(getActivity(), new String[]{ pictureUri.getSchemeSpecificPart() }, new String[]{"image/jpeg", "image/png"}, null);
				} else {
					ToastAlone.showToast(getActivity(), "抱歉，选取图片失败，请稍候再试");
					return ;
				}
			}
			this.sendImage(pictureUri, false);
		}
	}
	
	
}
