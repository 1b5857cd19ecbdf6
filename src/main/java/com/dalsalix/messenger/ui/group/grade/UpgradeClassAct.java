/*
 * Lets the user edit a group's class name, school name, enrolment year and avatar, then sends them
 * as one group update. The group JID and current big avatar arrive as intent extras. Tapping the
 * title bar's right text sends the update on a background thread; a successful reply reloads the
 * group info and returns the name and avatar to the caller. Photos come from the camera or the
 * gallery, may pass through a crop step, and are shown and uploaded; the upload stores the
 * returned URL in uploadedAvatarUrl, which the send step reads. photoUri is shared by the source
 * picker, the crop intent and the result handler, so it must be set before they run.
 */
package com.dalsalix.messenger.ui.group.grade;
import unnamed.PictureSourceDialog;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.group.EditTextContextAct;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.ToastAlone;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatMessage;
import unnamed.ClientSession;
import unnamed.DisplayOptions;
import unnamed.FileUtils2;
import unnamed.ImageLoader;
import unnamed.MediaUploader;
import unnamed.ResourceIds;
import unnamed.SendPacketCallback;
import unnamed.UploadTokenTask;
import unnamed.YearPickerDialog;

public class UpgradeClassAct extends BaseAct implements View.OnClickListener {
	/**
	 * Read from the "groupJID" extra; it names both the group being updated and the group whose
	 * info is reloaded after success.
	 */
	private String groupJid;
	/**
	 * From the "bigAvatar" extra; shown at start and returned as "groupAvatar" when no new avatar
	 * was uploaded.
	 */
	private String bigAvatarUrl;

	private TitleBarLayout titleBar;
	private TextView gradeNameView;
	private TextView schoolNameView;
	private TextView enrolYearView;
	private ImageView groupPhotoView;
	private PictureSourceDialog photoDialog;

	/**
	 * Text shown in the year view, including the suffix added in initViews; it seeds the year
	 * picker and is replaced by its choice.
	 */
	private String enrolYear;

	/**
	 * Stays null until an upload succeeds; while null or empty the update carries no avatar and
	 * the old URL is returned.
	 */
	private String uploadedAvatarUrl;
	/**
	 * Replaced on each source choice; it is the camera output, the crop output and the first file
	 * read back for request codes 2 and 4.
	 */
	private Uri photoUri;

	/**
	 * Created with the activity on the main thread, so posted work may touch views and finish the
	 * activity.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.layout.act_upgrade_class);
		titleBar = (TitleBarLayout) findViewById(ResourceIds.id.titlebar_layout);
		titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		titleBar.setOnRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String groupName = gradeNameView.getText().toString();
                // An empty class name stops here with a toast, before any network work starts.
                if (TextUtils.isEmpty(groupName)) {
                    ToastAlone.showToast(UpgradeClassAct.this, "请输入班级名称");
                    return;
                }
                // The build and send run off the UI thread; the reply is handed back through the
                // handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PIMEGroup.Group.Builder builder = PIMEGroup.Group.newBuilder();
                        builder.setCategory(2);
                        // An empty school field leaves the school info unset rather than sending
                        // an empty string.
                        if (!TextUtils.isEmpty(schoolNameView.getText().toString())) {
                            builder.setSchoolInfo(schoolNameView.getText().toString());
                        }
                        builder.setEnrolTime(enrolYearView.getText().toString());
                        // Only a finished upload is included; if the upload callback has not yet
                        // run, the update goes out without an avatar.
                        if (!TextUtils.isEmpty(uploadedAvatarUrl)) {
                            builder.setBigAvatar(uploadedAvatarUrl);
                        }
                        builder.setName(gradeNameView.getText().toString());

                        SendPacketCallback upgradeCallback = new SendPacketCallback() {
                            @Override
                            public void onSendPacketResponse(int resultCode, ChatMessage body,
                                                             PIMEMessage.SendPacketRspOrBuilder rspOrBuilder) {
                                // Only a non-null response with ret 0 counts as success; any other
                                // reply leaves the screen open with no message.
                                if (rspOrBuilder != null && rspOrBuilder.getRet() == 0) {
                                    ClientSession.rootNode.friendManager.loadGroupInfo(groupJid);
                                    // Building the result and finishing must happen on the main
                                    // thread, so they are posted rather than run in the callback.
                                    handler.post(new Runnable() {
										@Override
										public void run() {
											Intent intent = new Intent();
											if (!TextUtils.isEmpty(uploadedAvatarUrl)) {
												intent.putExtra("groupAvatar", uploadedAvatarUrl);
											} else {
												intent.putExtra("groupAvatar", bigAvatarUrl);
											}
											intent.putExtra("groupName", gradeNameView.getText().toString());
											setResult(RESULT_OK, intent);
											finish();
										}
									});
                                }
                            }
                        };
                        ClientSession.rootNode.friendManager.sendGroupUpdate(groupJid, builder, 424,
                                upgradeCallback);
                    }
                }).start();
            }
        });
		// Extras are read before initViews because it needs bigAvatarUrl to decide whether to load
		// an image.
		groupJid = getIntent().getStringExtra("groupJID");
		bigAvatarUrl = getIntent().getStringExtra("bigAvatar");
		initViews();
	}

	/**
	 * Binds the four views, routes their clicks to onClick, loads the current avatar with a
	 * placeholder for loading and failure, and defaults the year to the current calendar year.
	 */
	private void initViews() {
		gradeNameView = (TextView) findViewById(ResourceIds.id.et_update_grade_name);
		schoolNameView = (TextView) findViewById(ResourceIds.id.et_update_school_name);
		enrolYearView = (TextView) findViewById(ResourceIds.id.et_update_school_year);
		groupPhotoView = (ImageView) findViewById(ResourceIds.id.iv_upate_groupphoto);
		gradeNameView.setOnClickListener(this);
		schoolNameView.setOnClickListener(this);
		enrolYearView.setOnClickListener(this);
		groupPhotoView.setOnClickListener(this);

		// Without an avatar extra the image from the layout stays in place.
		if (bigAvatarUrl != null) {
			DisplayOptions.Builder builder = new DisplayOptions.Builder();
			builder.showImageOnFail(ResourceIds.drawable.ic_groupchat_holo);
			builder.showImageOnLoading(ResourceIds.drawable.ic_groupchat_holo);

			ImageLoader.getInstance().displayImage(bigAvatarUrl, groupPhotoView, builder.build());
		}
		enrolYear = Calendar.getInstance().get(Calendar.YEAR) + "年";
		enrolYearView.setText(enrolYear);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == ResourceIds.id.et_update_grade_name) {
			// Opens the editor with the current text; the edited name comes back through
			// onActivityResult under the key "grade_name".
			EditTextContextAct.startClassNameEdit(this, gradeNameView.getText().toString());

		} else if (i == ResourceIds.id.et_update_school_year) {
			// The picker starts at the current enrolYear; a selection updates both the field and
			// the view, and that text is what the update sends.
			YearPickerDialog dialog = new YearPickerDialog(this, ResourceIds.style.DownToUpSlideDialog, enrolYear,
					new YearPickerDialog.YearPickListener() {
				@Override
				public void onYearSelected(String enrol_year) {
					enrolYear = enrol_year;
					enrolYearView.setText(enrolYear);
				}
			});
			dialog.show();

		} else if (i == ResourceIds.id.et_update_school_name) {
			EditTextContextAct.startSchoolNameEdit(this, schoolNameView.getText().toString());

		} else if (i == ResourceIds.id.iv_upate_groupphoto) {
			// The dialog and its listener are created once and reused on later taps.
			if (photoDialog == null) {
                photoDialog = new PictureSourceDialog(this, ResourceIds.style.DownToUpSlideDialog);
                photoDialog.setListener(new PictureSourceDialog.PictureSourceListener() {
                    @Override
                    public void onSourceChosen(int code) {
                        // A fresh target is made for every choice; if it is null the camera gets
                        // no output extra and the result handler falls back to the returned
                        // intent.
                        photoUri = ImageUtils.getOutputMediaFileUri();
                        switch (code) {
                            // Code 0 opens the camera under request code 2; code 1 opens the
                            // gallery under request code 3.
                            case 0:
                                Intent cameraIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                if (photoUri != null) {
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            photoUri);
                                }
                                // startActivityForResult throws when no app handles the intent;
                                // the exception is only logged and nothing else happens.
                                try {
                                    startActivityForResult(cameraIntent,
                                            2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                Intent intent = null;
                                // Below API 19 a GET_CONTENT intent filtered to images is used;
                                // later versions pick from the external image store.
                                if (Build.VERSION.SDK_INT < 19) {
                                    intent = new Intent(
                                            Intent.ACTION_GET_CONTENT);
                                    intent.setType("image/*");
                                } else {
                                    intent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                }
                                try {
                                    startActivityForResult(intent,
                                            3);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                });
            }
            photoDialog.show();
        }
    }

	/**
	 * Starts a square crop with 360 by 360 output written to photoUri and returns true only when a
	 * crop activity was found and started. It returns false for a null uri, for no matching
	 * activity or for a failed launch, and callers then use the uncropped bitmap directly.
	 */
	private boolean cropImage(Uri uri) {
        if (uri == null) {
            return false;
        }
        boolean ret = true;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 设置了宽高比例是fale即用户可以自由的缩放裁剪框，如为true则代表是1:1的裁剪框
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 360);// 设置图片的宽高
        intent.putExtra("outputY", 360);
        intent.putExtra("scale", true); // 黑边
        intent.putExtra("scaleUpIfNeeded", true); // 黑边
        intent.putExtra("return-data", false);// 设置为不返回数据
        // The crop result is written to photoUri, which request code 4 reads back before looking
        // at the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        // Package names of every activity that can crop are gathered so a known gallery can be
        // chosen.
        Set<String> names = new HashSet<String>();
        List<ResolveInfo> acts = getPackageManager()
                .queryIntentActivities(intent, 0);
        if (acts != null && !acts.isEmpty()) {
            for (ResolveInfo info : acts) {
                String pkgName = info.activityInfo.packageName;
                names.add(pkgName);
            }
            // The listed gallery packages are preferred in this order; if none is present the
            // intent stays implicit and the system picks a handler.
            if (names.contains("com.android.gallery")) {
                intent.setPackage("com.android.gallery");
            } else if (names.contains("com.android.gallery3d")) {
                intent.setPackage("com.android.gallery3d");
            } else if (names.contains("com.cooliris.media")) {
                intent.setPackage("com.cooliris.media");
            }
            try {
                startActivityForResult(intent,
                        4);
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

	/**
	 * Uploads in two steps: a background task fetches a token, file name and key, then the bytes
	 * are uploaded with them. On success the "url" field of the JSON reply becomes
	 * uploadedAvatarUrl. A null bitmap does nothing, and a failure at either step leaves the
	 * previous URL unchanged without telling the user.
	 */
	private void uploadBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			// Quality 100 keeps the encoding at full quality.
			final byte[] imageBytes = ImageUtils.bitmapToByteArray(bitmap,
					100);
			final MediaUploader uploader = new MediaUploader();
			final MediaUploader.ResultCallback callback = new MediaUploader.ResultCallback() {

				@Override
				public void block(boolean success, byte[] fileBytes,
						String result) {
					if (success) {
						try {
							JSONObject jo = new JSONObject(result);
							// optString yields an empty string when "url" is missing, which the
							// send step treats as no uploaded avatar.
							uploadedAvatarUrl = jo.optString("url");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			UploadTokenTask.TokenCallback callback1 = new UploadTokenTask.TokenCallback() {

				@Override
				public void backToken(boolean success, String token,
						String fileName, String key) {
					if (success) {
						uploader.uploadBytes(imageBytes, key, token, fileName,
								null, callback);
					}
				}
			};
			UploadTokenTask task = new UploadTokenTask(callback1);
			new Thread(task).start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, including a cancel, is ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Codes 0 and 1 carry edited text back in the "school_name" and "grade_name" extras.
			case 0:
				if (data != null) {
					schoolNameView.setText(data
							.getStringExtra("school_name"));

				}
				break;
			case 1:
				if (data != null) {
					gradeNameView.setText(data
							.getStringExtra("grade_name"));
				}
				break;
				// 拍照
			case 2:
				Bitmap ret = null;
				Uri mediaUri = null;
				// 使用 photoUri
				if (photoUri != null
						&& FileUtils2.fileExists(photoUri
								.getSchemeSpecificPart())) {
					// The media scanner is told about the new file so that other apps can see the
					// photo.
					String[] filePaths = { photoUri.getSchemeSpecificPart() };
					String[] filePathMIMETypes = { "image/jpeg", "image/png" };
					android.media.MediaScannerConnection.scanFile(this,
							filePaths, filePathMIMETypes, null);

					// The image is decoded scaled to fit within 360 by 360, the same size the crop
					// produces.
					ret = ImageUtils.getCompressBitmapByUri(this, photoUri, 360, 360);
					if (ret != null) {
						mediaUri = photoUri;
					}
				}
				if (ret == null && data != null) {
					if (data.getData() != null) {
						ret = ImageUtils.getCompressBitmapByUri(this, data.getData(), 360, 360);
						if (ret != null) {
							mediaUri = data.getData();
						}
					}
					if (ret == null && data.getExtras() != null) {
						// The extra bitmap is written as JPEG to photoUri's file so the crop step
						// has a uri to work on.
						ret = data.getExtras().getParcelable("data");
						if (ret != null) {
							FileOutputStream out = null;
							try {
								File file = new File(
										photoUri.getSchemeSpecificPart());
								out = new FileOutputStream(file);
								ret.compress(Bitmap.CompressFormat.JPEG,
										100, out);
								mediaUri = photoUri;
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								IOUtils.closeQuietly(out);
							}
						}
					}
				}
				// If no crop starts, including when no uri was found, the bitmap is shown and
				// uploaded as is; a null bitmap clears the view and uploads nothing.
				if (!cropImage(mediaUri)) {
					groupPhotoView.setImageBitmap(ret);
					uploadBitmap(ret);
				}
				break;
			// A gallery pick goes to the crop step first; only when that fails is the picked image
			// decoded and used directly.
			case 3:
				if (data != null) {
					Uri uri = data.getData();
					if (!cropImage(data.getData())) {
						Bitmap bitmap = ImageUtils.getCompressBitmapByUri(this,
								uri, 360, 360);
						groupPhotoView.setImageBitmap(bitmap);
						uploadBitmap(bitmap);
					}
				}
				break;
			// Same lookup order as the camera case but without rewriting the file; the view and
			// upload change only when a bitmap was found.
			case 4:
				Bitmap ret1 = null;
				if (photoUri != null
						&& FileUtils2.fileExists(photoUri
								.getSchemeSpecificPart())) {
						ret1 = ImageUtils.getCompressBitmapByUri(
								this, photoUri, 360, 360);
				}
				if (ret1 == null && data != null) {
					if (data.getData() != null) {
						ret1 = ImageUtils
								.getCompressBitmapByUri(this, data.getData(),
										360, 360);
					}
					if (ret1 == null && data.getExtras() != null) {
						ret1 = data.getExtras().getParcelable("data");
					}
				}
				if (ret1 != null) {
					groupPhotoView.setImageBitmap(ret1);
					uploadBitmap(ret1);
				}
				break;
			default:
				break;
			}
		}
	}
}
