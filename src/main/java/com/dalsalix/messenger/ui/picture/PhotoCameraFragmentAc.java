/*
 * Hosts the photo plugin fragment, which lets the user pick gallery images or take a camera photo,
 * and hands the resulting URIs to the PhotoPickerProvider held by ProviderHolder. On first
 * creation it adds the fragment under the tag "camera" with the "choose_photo_num" extra, and can
 * start picking or capture at once from the "startflag" extra. The fragment starts its intents
 * through this activity, so results arrive in onActivityResult here. That method reads the gallery
 * list or the fragment's output URI, passes it on, and then finishes the activity.
 */
package com.dalsalix.messenger.ui.picture;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.dalsalix.messenger.ui.BaseFragmentAct;
import com.dalsalix.messenger.utils.CollectionUtils;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.ArrayList;

import unnamed.ProviderHolder;
import unnamed.PhotoPickerProvider;
import unnamed.FileUtils2;
import unnamed.ResourceIds;

public class PhotoCameraFragmentAc extends BaseFragmentAct{
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.layout.plugin_photocamera);
		// Full width but content height, so the window is only as tall as the plugin's buttons.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// On recreation the fragment manager restores the fragment itself, so returning avoids
		// adding a second copy and starting pick or capture again.
		if (savedInstanceState != null) {
			return;
		}
		PhotoPluginFragment fragment = PhotoPluginFragment.newInstance();
		Bundle args = new Bundle();
		args.putInt("choose_photo_num", getIntent().getIntExtra("choose_photo_num", 0));
		fragment.setArguments(args);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(ResourceIds.id.operation_content_panel, fragment, "camera");
		transaction.commitAllowingStateLoss();
		// Runs the replace now, so the fragment is attached before pickPhoto or takePhoto below
		// call its getActivity().
		fragmentManager.executePendingTransactions();
		
		
		if (getIntent()!=null) {
			// The default -100 matches neither branch, so without the extra the user chooses from
			// the fragment's buttons.
			int startFlagValue = getIntent().getIntExtra("startflag", -100);
			if (startFlagValue == 0) {
				fragment.pickPhoto();
			} else if (startFlagValue == 1) {
				fragment.takePhoto();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request 0: picked from gallery, request 1: taken with the camera
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				try {
					ArrayList<Uri> photoList = data.getParcelableArrayListExtra("android.intent.extra.STREAM");
					// Defaults to false when the picker does not send the flag.
					boolean is_original = data.getBooleanExtra("use_original_image",false);
					((PhotoPickerProvider) ProviderHolder.getInstance().getProvider()).onPhotosPicked(requestCode, photoList,is_original);


				} catch (Exception e) {
					// Any exception here is only printed, and the activity still finishes below.
					e.printStackTrace();
				}
			}
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				try {

					// Found by the same "camera" tag used when it was added in onCreate.
					PhotoPluginFragment fragment = (PhotoPluginFragment) getSupportFragmentManager()
							.findFragmentByTag("camera");

					if (fragment.getOutputUri() != null) {
						// A set URI means the camera was told to write there, and its
						// scheme-specific part is used as the file path to check.
						if (!FileUtils2.fileExists(fragment.getOutputUri().getSchemeSpecificPart())) {

							ToastAlone.showToast(this, ResourceIds.string.image_pick_failed, Toast.LENGTH_SHORT);
							// Returning here also skips finish() at the end, so the activity stays
							// open after the toast.
							return;
						}
						// Registers the new file with the media store so other gallery views can
						// list it.
						MediaScannerConnection.scanFile(this, new String[] { fragment.getOutputUri()
								.getSchemeSpecificPart() }, new String[] { "image/jpeg", "image/png" }, null);
					} else {
						// With no preset URI, the image URI the camera returned in data is taken
						// over instead.
						if (data != null && data.getData()!= null) {
							fragment.setOutputUri(data.getData());
						}
					}
					
			        
					ArrayList<Uri> photos = CollectionUtils.newArrayList(new Uri[] { fragment.getOutputUri() });

					((PhotoPickerProvider) ProviderHolder.getInstance().getProvider()).onPhotosPicked(
							requestCode, photos, false);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for either request code and for any result code, including cancel.
		this.finish();
	}
	

}
