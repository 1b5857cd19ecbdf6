/*
 * Fragment with camera, gallery and cancel buttons that starts capture or pick intents through its
 * host activity, so results reach the activity's onActivityResult with request code 1 for the
 * camera and 0 for the gallery. It holds the URI the camera writes to and the "choose_photo_num"
 * value sent to the picker. Both are saved in its instance state so they survive recreation while
 * another app is in front. After capture the host reads the URI with getOutputUri and may replace
 * it with setOutputUri.
 */
package com.dalsalix.messenger.ui.picture;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.ResourceIds;

public class PhotoPluginFragment extends BaseFrag implements View.OnClickListener{

	private Uri outputUri;

	/**
	 * Key for outputUri in saved state; onCreate uses its presence to tell a restore from a fresh
	 * start.
	 */
	public static String pictureUriKey = "pictureUri";
	public static PhotoPluginFragment newInstance() {
		return new PhotoPluginFragment();
	}

	private int choosePhotoNum;
	private int selectedIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are always set when the fragment is created, so on a fresh start a new output
		// URI is made even when no photo will be taken.
		if (getArguments() != null && (savedInstanceState == null || !savedInstanceState.containsKey(pictureUriKey))) {
			outputUri = ImageUtils.getOutputMediaFileUri();
			choosePhotoNum = getArguments().getInt("choose_photo_num", 0);
		}
		// Restore path, taken only when the block above set nothing and the saved state holds the
		// URI key.
		if (outputUri == null && savedInstanceState != null && savedInstanceState.containsKey(pictureUriKey)) {
			outputUri = savedInstanceState.getParcelable(pictureUriKey);
			choosePhotoNum = savedInstanceState.getInt("choose_photo_num", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, so it is not attached to the container here.
		View view = View.inflate(getActivity(), ResourceIds.layout.plugin_photocamera, null);
		Button cameraBtn = (Button) view.findViewById(ResourceIds.id.btn_camera);
		Button photoBtn  = (Button) view.findViewById(ResourceIds.id.btn_photo);
		Button cancle_btn = (Button) view.findViewById(ResourceIds.id.btn_cancleact);

		cameraBtn.setVisibility(View.VISIBLE);
		cameraBtn.setOnClickListener(this);
		photoBtn.setVisibility(View.VISIBLE);
		photoBtn.setOnClickListener(this);
		cancle_btn.setVisibility(View.VISIBLE);
		cancle_btn.setOnClickListener(this);
	
		return view; 
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null URI is not saved, so on restore the first branch of onCreate makes a new one.
		if (outputUri != null) {
			outState.putParcelable(pictureUriKey, outputUri);
		}
		outState.putInt("choose_photo_num", choosePhotoNum);
		super.onSaveInstanceState(outState);
	}

	public Uri getOutputUri() {
		return outputUri;
	}
	
	public void setOutputUri(Uri output_uri){
		outputUri =  output_uri;
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds.id.btn_camera) {
			takePhoto();
		} else if (id == ResourceIds.id.btn_photo) {
			pickPhoto();
		} else if (id == ResourceIds.id.btn_cancleact) {
			// Cancel closes the host without handing any result on.
			getActivity().finish();
		}
		
	}
	public void pickPhoto() {
		Intent photoIntent = new Intent(Intent.ACTION_PICK);
		// Limits ACTION_PICK to this app's own package, which receives the choose_photo_num extra.
		photoIntent.setPackage(getActivity().getPackageName());
		photoIntent.putExtra("choose_photo_num", choosePhotoNum);
		photoIntent.setType("image/*");
		// Started from the activity rather than the fragment, so request code 0 reaches the host's
		// onActivityResult unchanged.
		getActivity().startActivityForResult(photoIntent, 0);
	}

	public void takePhoto() {
		// Each capture gets a fresh URI, replacing the one made in onCreate; null means there is
		// no place to save, so a toast is shown instead.
		outputUri = ImageUtils.getOutputMediaFileUri();

		if (outputUri != null) {

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to this URI, and the host then checks that the file
			// exists.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			getActivity().startActivityForResult(cameraIntent, 1);
		} else {

			ToastAlone.showToast(getActivity(), ResourceIds.string.image_no_save_path, Toast.LENGTH_SHORT);
		}
	}
}
