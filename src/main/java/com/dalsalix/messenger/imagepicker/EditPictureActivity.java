/*
 * Lets the user draw over a picture passed in as the "picture_uri" extra, then saves the combined
 * image as a JPEG and returns its Uri. onCreate decodes a scaled bitmap, puts the view into draw
 * mode and sets the pen width from how the bitmap's aspect ratio compares with the screen's. The
 * title bar's right-hand text calls saveEditedPicture and returns the file Uri under the same
 * "picture_uri" key with RESULT_OK. If the bitmap cannot be decoded, a toast is shown and that
 * action is disabled.
 */
package com.dalsalix.messenger.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.imagezoom.ImageViewTouchBase;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.views.ImageViewTouchAndDraw;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

import unnamed.FileUtils2;
import unnamed.ResourceIds;

/**
 * 图片编辑
 */
public class EditPictureActivity extends BaseAct {

	private TitleBarLayout titleBar;
	private ImageViewTouchAndDraw imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.act_edit_picture);
		titleBar = (TitleBarLayout) findViewById(ResourceIds.IdRes.titlebar_layout);
		imageView = (ImageViewTouchAndDraw) findViewById(ResourceIds.IdRes.image);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imageView.setDrawMode(ImageViewTouchAndDraw.DrawMode.DRAW);

		Uri imageUri = (Uri) getIntent().getParcelableExtra("picture_uri");

		// Decoded through ImageUtils with the arguments 640 and 1000; a null result, for a missing
		// or unreadable Uri, leads to the disabled branch below.
		final Bitmap bitmap = ImageUtils.getCompressBitmapByUri(this, imageUri, 640, 1000);
		if (bitmap == null) {
			ToastAlone.showToast(this, "哪儿去了？找不到图片了~快报Bug啊~");
			titleBar.setRightTextEnabled(false);
		}else {
			imageView.setImageBitmap(bitmap);
			titleBar.setOnRightTextClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// saveEditedPicture yields null when the output file cannot be opened, so this
					// RESULT_OK intent may carry a null "picture_uri"; ImageGridFragment checks
					// for null before using it.
					intent.putExtra("picture_uri", saveEditedPicture());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			adjustPaintWidth(bitmap);
		}
	}
	
	private Uri saveEditedPicture(){
		// The output takes the overlay bitmap's size, and drawToCanvas renders the view's content
		// onto it; RGB_565 carries no alpha, which JPEG does not store anyway.
		Bitmap b = Bitmap.createBitmap(imageView.getOverlayBitmap().getWidth(), imageView.getOverlayBitmap().getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		imageView.drawToCanvas(c);
		
		// The millisecond timestamp gives each save its own file under images/ in the external
		// files path, and createParentDirs makes that folder exist before the stream is opened.
		String uploadFileName = FileUtils2.getExternalFilesPath(this) + "/images/image_"
				+ System.currentTimeMillis() + ".jpg";
		File uploadFile = new File(uploadFileName);
		FileUtils2.createParentDirs(uploadFile.getPath());
		FileOutputStream out = null;
		Uri savePicurl = null;
		try {
			out = new FileOutputStream(uploadFile);
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
			b.recycle();
			// savePicurl stays null unless the stream opened and compress ran, so a failed open
			// makes the method return null.
			savePicurl = Uri.fromFile(uploadFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			IOUtils.closeQuietly(out);
		}
		
		return savePicurl;
	}
	
	/**
	 * 根据图片与屏幕的宽高比调整涂鸦笔的宽度
	 * @param bitmap
	 */
	private void adjustPaintWidth(Bitmap bitmap) {
		Paint paint = imageView.getPaint();
		float bitmapWidth = 0.0f;
		// Both values are width divided by height: bitmapWidth is the picture's aspect ratio and
		// witdh the screen's.
		bitmapWidth =(float)( bitmap.getWidth() * 1.0 / bitmap.getHeight());
		float witdh = (float)(getWindowManager().getDefaultDisplay().getWidth() * 1.0 / getWindowManager().getDefaultDisplay().getHeight());
		// A very tall picture (ratio times 4 below the screen's) gets the smaller pen and a tall
		// one (times 2 below) the small pen; a very wide one (ratio over 8 times the screen's)
		// gets the smaller pen and a wide one (over 4 times) the small pen; all others get normal.
		// Example: a 1080x1920 screen gives 0.5625, and a 200x1000 bitmap gives 0.2; 0.8 is not
		// below 0.5625, but 0.4 is, so the small width is used.
		if (bitmapWidth * 4 < witdh) {
			paint.setStrokeWidth(getResources().getDimensionPixelSize(ResourceIds.DimenRes.picture_paint_width_smaller));
		}else {
			if (bitmapWidth * 2 < witdh) {
				paint.setStrokeWidth(getResources().getDimensionPixelSize(ResourceIds.DimenRes.picture_paint_width_small));
			}else {
				if (bitmapWidth / 8 > witdh) {
					paint.setStrokeWidth(getResources().getDimensionPixelSize(ResourceIds.DimenRes.picture_paint_width_smaller));
				}else {
					if (bitmapWidth/ 4 > witdh) {
						paint.setStrokeWidth(getResources().getDimensionPixelSize(ResourceIds.DimenRes.picture_paint_width_small));
					}else {
						paint.setStrokeWidth(getResources().getDimensionPixelSize(ResourceIds.DimenRes.picture_paint_width_normal));
					}
				}
			}
		}
	}
}
