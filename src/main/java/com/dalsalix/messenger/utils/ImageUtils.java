/*
 * Loads, downsamples, rotates, crops and recompresses bitmaps from content or file URIs and from
 * byte arrays, builds a gallery crop intent, and computes thumbnail sizes. Decoding works in two
 * passes: a getBoundOption method reads only the dimensions, a findSample method turns them into
 * an inSampleSize, and getBitmapByUri or getBitmapByBytes decodes in RGB_565 and rotates by the
 * EXIF orientation. The Intercept methods then center-crop that result to the requested aspect
 * ratio. URIs become file paths through getPathFromUri, which may copy content into a cache file
 * named by the MD5 hex of the URI.
 */
package com.dalsalix.messenger.utils;
import unnamed.CryptoUtils2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import unnamed.FileUtils2;

public class ImageUtils {

	/**
	 * Millisecond timestamp used in camera file names, which take the form <random
	 * int>IMG_<timestamp>.jpg.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
	
	/**
	 * Yields null whenever getOutputMediaFile finds no usable location.
	 */
	public static Uri getOutputMediaFileUri() {
		File fileTarget = getOutputMediaFile();
		return fileTarget == null ? null : Uri.fromFile(fileTarget);
	}
	
	/**
	 * Picks a path under the public DCIM/Camera directory but does not create the file; returns
	 * null if external storage is not mounted or the directory can neither be found nor made.
	 */
	@TargetApi(8)
	public static File getOutputMediaFile() {
		File mediaStorage = null;
		if (FileUtils2.isExternalStorageMounted()) {
			mediaStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
			// The short-circuit means mkdirs is only attempted when the directory is missing.
			if (!(mediaStorage.exists() || mediaStorage.mkdirs())) {
				return null;
			}
			String timeStamp = DATE_FORMAT.format(new Date());
			Random random = new Random(System.currentTimeMillis());
			// The random prefix plus the millisecond timestamp keep two captures in the same
			// millisecond from sharing a name.
			mediaStorage = new File(mediaStorage.getPath() + File.separator + random.nextInt(Integer.MAX_VALUE) + "IMG_" + timeStamp + ".jpg");
		}
		return mediaStorage;
	}
	
	/**
	 * Starts a square crop activity for the source image, preferring a known gallery app.
	 * @return true if the crop activity was started
	 */
	public static boolean cropImageUri(Activity activity, Uri uriSource, Uri uriTarget, int requestCode, int aspectX, int aspectY) {
		if (uriSource == null || activity == null) {
			return false;
		}
		// Non-positive sizes fall back to 120, which gives a 360*360 output.
		aspectX = aspectX <= 0 ? 120 : aspectX;
		aspectY = aspectY <= 0 ? 120 : aspectY;
		// A null target is replaced by a new camera file URI, which may itself be null.
		if (uriTarget == null) {
			uriTarget = ImageUtils.getOutputMediaFileUri();
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uriSource, "image/*");
		intent.putExtra("crop", "true");
		// The crop ratio is always 1:1; aspectX and aspectY only scale the output size, e.g.
		// aspectX 50 gives outputX 150.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", aspectX * 3);
		intent.putExtra("outputY", aspectY * 3);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// the result is written to the output uri instead of being returned as data
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriTarget);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		boolean hasActivity = false;
		Set<String> intentSet = new HashSet<String>();
		// If no installed activity handles the crop action, nothing is started and false is
		// returned.
		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
		if (null != list && !list.isEmpty()) {
			for (ResolveInfo info : list) {
				intentSet.add(info.activityInfo.packageName);
			}
			// Gallery packages are preferred in this order; if none is installed the intent stays
			// unpinned and the system chooses.
			if (intentSet.contains("com.android.gallery")) {
				intent.setPackage("com.android.gallery");
			} else if (intentSet.contains("com.android.gallery3d")) {
				intent.setPackage("com.android.gallery3d");
			}else if (intentSet.contains("com.cooliris.media")) {
				intent.setPackage("com.cooliris.media");
			}
			// A failure to start the activity is swallowed so the caller just sees false.
			try {
				activity.startActivityForResult(intent, requestCode);
				hasActivity = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasActivity;
	}
	
	/**
	* Scales the bitmap to 100*100 and recompresses it as JPEG until it is at most 32 KB.
	* The given bitmap is recycled.
	*/
	public static Bitmap compressImage(Bitmap bitmap) { 
		Bitmap tempBitmap = bitmap;
		 // createScaledBitmap can hand back the same instance when the source is already 100*100,
		 // which is why the recycle below checks identity.
		 tempBitmap = Bitmap.createScaledBitmap(tempBitmap, 100, 100, true);
		// Recycled only after the scaled copy exists and has been compressed; callers must not use
		// the passed bitmap afterwards.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		tempBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		if (tempBitmap != bitmap) {
			bitmap.recycle();
		}
		int MAX_SMALL_IMAGE_SIZE = 32;
		// Sizes compare in whole kilobytes, so 33791 bytes (32 KB after integer division) stops
		// the loop while 33792 bytes continues; each pass lowers JPEG quality by 10.
		while (baos.toByteArray().length / 1024 > MAX_SMALL_IMAGE_SIZE) {
			baos.reset();
			tempBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			quality -= 10;
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		// The returned bitmap is a fresh decode of the final JPEG bytes, so it carries the
		// compression loss.
		return BitmapFactory.decodeStream(isBm, null, null);
	}
	
	/**
	 * Decodes with the largest sample size that still leaves both sides at least the requested
	 * size, then center-crops to the reqWidth:reqHeight ratio. Both requested sizes must be
	 * positive because they are divisors. Example: a 400*300 decode with request 100*100 gives
	 * bmpHeightDesire 400 and bmpWidthDesire 300; 300 > 405 fails, 400 > 305 holds, so x = 50 and
	 * a 300*300 square is cut from the middle.
	 */
	public static Bitmap getInterceptBitmapByUri(Context context, Uri imageUri, int reqWidth, int reqHeight) {
		Bitmap bmp = ImageUtils.getCompressBitmapByUri2(context, imageUri, reqWidth, reqHeight);
		Bitmap requiredBitmap = null;
		if (bmp != null) {
			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();
			// A bitmap already within both bounds is returned as is, even when its ratio differs.
			if (bmpWidth > reqWidth || bmpHeight > reqHeight) {
				int bmpHeightDesire = bmpWidth * reqHeight / reqWidth;
				int bmpWidthDesire = bmpHeight * reqWidth / reqHeight;
				// The 5-pixel slack avoids cropping, and recycling, when the ratio is already
				// nearly right.
				if (bmpHeight > bmpHeightDesire + 5) {
					int y = (bmpHeight - bmpHeightDesire) / 2;
					requiredBitmap = Bitmap.createBitmap(bmp, 0, y, bmpWidth, bmpHeightDesire);
					bmp.recycle();
				} else if (bmpWidth > bmpWidthDesire + 5) {
					int x = (bmpWidth - bmpWidthDesire) / 2;
					requiredBitmap = Bitmap.createBitmap(bmp, x, 0, bmpWidthDesire, bmpHeight);
					bmp.recycle();
				} else {
					requiredBitmap = bmp;
				}
			} else {
				requiredBitmap = bmp;
			}
		}
		return requiredBitmap;
	}
	
	/**
	 * Same crop logic as getInterceptBitmapByUri, with the first decode taken from an in-memory
	 * encoded image.
	 */
	public static Bitmap getInterceptBitmapByBytes(byte[] bytes, int reqWidth, int reqHeight) {
		Bitmap bmp = ImageUtils.getCompressBitmapByBytes2(bytes, reqWidth, reqHeight);
		Bitmap requiredBitmap = null;
		if (bmp != null) {
			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();
			if (bmpWidth > reqWidth || bmpHeight > reqHeight) {
				int bmpHeightDesire = bmpWidth * reqHeight / reqWidth;
				int bmpWidthDesire = bmpHeight * reqWidth / reqHeight;
				if (bmpHeight > bmpHeightDesire + 5) {
					int y = (bmpHeight - bmpHeightDesire) / 2;
					requiredBitmap = Bitmap.createBitmap(bmp, 0, y, bmpWidth, bmpHeightDesire);
					bmp.recycle();
				} else if (bmpWidth > bmpWidthDesire + 5) {
					int x = (bmpWidth - bmpWidthDesire) / 2;
					requiredBitmap = Bitmap.createBitmap(bmp, x, 0, bmpWidthDesire, bmpHeight);
					bmp.recycle();
				} else {
					requiredBitmap = bmp;
				}
			} else {
				requiredBitmap = bmp;
				
			}
		}
		return requiredBitmap;
	}
	
	
	/**
	 * Decodes at full resolution (sample size 1), still applying the EXIF rotation.
	 */
	public static final Bitmap getTargetBitmapByUri(Context context, Uri imageUri) {
		BitmapFactory.Options options = getBoundOptionByUri(context, imageUri);
		return getBitmapByUri(context, imageUri, options, 1);
	}
	
	/**
	 * The ratio is truncated, not rounded to a power of two; the decoder rounds it down to one.
	 * Example: 3000*2000 against 640*1000 gives max(4.6875, 2) = 4, decoding 750*500. An image
	 * smaller than the request yields 0, which the decoder treats as 1.
	 */
	public static final Bitmap getCompressBitmapByUri(Context context, Uri imageUri, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = getBoundOptionByUri(context, imageUri);
		int inSampleSize = findSampleTargetDesire(options.outWidth, options.outHeight, reqWidth, reqHeight);
		return getBitmapByUri(context, imageUri, options, inSampleSize);
	}
	
	/**
	 * Uses the largest power of two that still keeps both sides at least the requested size.
	 */
	public static final Bitmap getCompressBitmapByUri2(Context context, Uri imageUri, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = getBoundOptionByUri(context, imageUri);
		int inSampleSize = findSampleSizeLargerThanDesire(options.outWidth, options.outHeight, reqWidth, reqHeight);
		return getBitmapByUri(context, imageUri, options, inSampleSize);
	}

	/**
	 * Reuses the options filled by the bounds pass, switching inJustDecodeBounds off so pixels are
	 * decoded. Returns null if the URI has no readable file, the file is missing, or decoding runs
	 * out of memory.
	 */
	private static Bitmap getBitmapByUri(Context context, Uri imageUri, final BitmapFactory.Options options, int inSampleSize) {
		Bitmap ret = null;
		String path = ImageUtils.getPathFromUri(context, imageUri);
		if (!FileUtils2.fileExists(path)) {
			return null;
		}
		FileInputStream fis = null;
		try {
			options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // RGB_565 uses two bytes per pixel and drops any alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
			fis = new FileInputStream(path);
			ret = BitmapFactory.decodeStream(fis, null, options);
			// When the EXIF orientation is non-zero, a rotated copy replaces the decode and the
			// unrotated bitmap is recycled.
			int degree = ExifUtils.getExifOrientation(path);
			if (ret != null && degree != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				Bitmap bmp = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), matrix, true);
				ret.recycle();
				ret = bmp;
			}
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			ret = null;
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return ret;
	}
	
	/**
	 * Uses the smallest power of two that brings both sides to at most the requested size.
	 */
	public static final Bitmap getCompressBitmapByBytes(byte[] buffer, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = getBoundOptionByBytes(buffer);
		int inSampleSize = findSampleSizeSmallerThanDesire(options.outWidth, options.outHeight, reqWidth, reqHeight);
		return getBitmapByBytes(buffer, options, inSampleSize);
	}
	
	public static final Bitmap getCompressBitmapByBytes2(byte[] buffer, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = getBoundOptionByBytes(buffer);
		int inSampleSize = findSampleSizeLargerThanDesire(options.outWidth, options.outHeight, reqWidth, reqHeight);
		return getBitmapByBytes(buffer, options, inSampleSize);
	}
	
	/**
	 * A null or empty buffer yields null; an out-of-memory decode also yields null.
	 */
	private static final Bitmap getBitmapByBytes(final byte[] buffer, final BitmapFactory.Options options, int inSampleSize) {
		Bitmap bmp = null;
		if (buffer != null && buffer.length > 0) {
			try {
				options.inSampleSize = inSampleSize;
	            options.inJustDecodeBounds = false;
	            options.inPurgeable = true;
	            options.inInputShareable = true;
	            options.inPreferredConfig = Bitmap.Config.RGB_565;
	            bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
				int degree = ExifUtils.getExifOrientation(buffer);
				if (bmp != null && degree != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					Bitmap tempBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					bmp.recycle();
					bmp = tempBitmap;
				}
			} catch (OutOfMemoryError error) {
				error.printStackTrace();
				bmp = null;
			}
		}
		return bmp;
	}

	/**
	 * Decodes the image with a growing sample size, doubling it from sampleStart
	 * until a bitmap is decoded or the sample size reaches sampleTop.
	 */
	public static final Bitmap getBitmapAsLargeAsPossible(Context context, Uri imageUri, int sampleStart, int sampleTop) {
		String path = ImageUtils.getPathFromUri(context, imageUri);
		if (!FileUtils2.fileExists(path)) {
			return null;
		}
		// Only the options object is reused here; its bounds are not read, and decoding starts
		// straight from sampleStart.
		BitmapFactory.Options options = getBoundOptionByUri(context, imageUri);
		options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        
        FileInputStream fis = null;
		Bitmap bitmap = null;
		int i = sampleStart;
		while (true) {
			options.inSampleSize = i;
			try {
				// Each attempt opens a new stream because a decode consumes the previous one.
				fis = new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(fis, null, options);
				int degree = ExifUtils.getExifOrientation(path);
				if (bitmap != null && degree != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					bitmap.recycle();
					bitmap = tempBitmap;
				}
			} catch (FileNotFoundException fne) {
				fne.printStackTrace();
				bitmap = null;
			} catch (OutOfMemoryError error) {
				error.printStackTrace();
				bitmap = null;
			} finally {
				IOUtils.closeQuietly(fis);
			}
			if (bitmap != null || i >= sampleTop) {
				return bitmap;
			}
			i *= 2;
		}
	}
	
	/**
	 * Reads only the image header, so outWidth and outHeight are filled without allocating pixels;
	 * if the stream cannot be opened the options come back without those dimensions.
	 */
	public static final BitmapFactory.Options getBoundOptionByUri(Context context, Uri imageUri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(imageUri);
			BitmapFactory.decodeStream(is, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}
		return options;
	}
	
	public static final BitmapFactory.Options getBoundOptionByBytes(byte[] buffer) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
		return options;
	}
	
	/**
	 * Doubles from 1 until it reaches the larger side ratio. Example: 1000*600 to 300*300 gives
	 * max(3.33, 2) = 3.33, stepping 1, 2, 4, so 4 decodes 250*150.
	 */
	public static final int findSampleSizeSmallerThanDesire(int originalWidth, int originalHeight, int reqWidth, int reqHeight) {
        float compressedSize = 1f;
        double percent = Math.max(1.0D * originalWidth / reqWidth, 1.0D * originalHeight / reqHeight);
        while (compressedSize < percent) {
        	compressedSize *= 2;
        }
        return (int)compressedSize;
	}
	
	/**
	 * Example: ratios 4.69 and 2.0 give 4; any image smaller than the request gives 0.
	 */
	public static final int findSampleTargetDesire(int originalWidth, int originalHeight, int reqWidth, int reqHeight) {
        double percent = Math.max(1.0D * originalWidth / reqWidth, 1.0D * originalHeight / reqHeight);
        return (int)percent;
	}
	
	/**
	 * Doubles while the doubled value stays within the smaller side ratio. Example: 1000*600 to
	 * 300*300 gives min(3.33, 2) = 2, so 2 is returned and decodes 500*300.
	 */
	public static final int findSampleSizeLargerThanDesire(int originalWidth, int originalHeight, int reqWidth, int reqHeight) {
        float compressedSize = 1f;
        double percent = Math.min(1.0D * originalWidth / reqWidth, 1.0D * originalHeight / reqHeight);
        while (compressedSize * 2 <= percent) {
        	compressedSize *= 2;
        }
        return (int)compressedSize;
	}
	
	public static byte[] bitmapToByteArray(Bitmap bmp, int quality) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG keeps transparency and ignores quality; opaque bitmaps become JPEG at the given
		// quality.
		if (bmp.hasAlpha()) {
			bmp.compress(Bitmap.CompressFormat.PNG, quality, os);
		} else {
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
		}
		byte[] data = os.toByteArray();
		IOUtils.closeQuietly(os);
		return data;
	}
	
	/**
	 * The URI must have a scheme, since it is compared without a null check. File URIs give their
	 * path directly; content URIs are looked up in the media DATA column; any other scheme gives
	 * null.
	 */
	public static String getPathFromUri(Context context, Uri uriImage) {
		String retPath = null;
		String scheme = uriImage.getScheme();
		if (scheme.equals(ContentResolver.SCHEME_FILE)) {
			retPath = uriImage.getSchemeSpecificPart();
		} else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(uriImage, filePathColumn, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					retPath = cursor.getString(0);
				}
				cursor.close();
			}
			// no file path available: copy the content into a local cache file
			if (TextUtils.isEmpty(retPath) && FileUtils2.isExternalStorageMounted()) {
				InputStream in = null;
				FileOutputStream out = null;
				File imageFile = null;
				try {
					retPath = FileUtils2.getExternalFilesPath(context) + "/images/";
					in = context.getContentResolver().openInputStream(uriImage);
					imageFile = new File(retPath, CryptoUtils2.md5Hex(uriImage.toString()));
					retPath = retPath + imageFile.getName();
					// An existing cache file is reused without copying again.
					if (!imageFile.exists()) {
						File dir = imageFile.getParentFile();
						if (!dir.exists()) {
							FileUtils2.createParentDirs(imageFile.getPath());
						}
						imageFile.createNewFile();
						out = new FileOutputStream(imageFile);
						IOUtils.copy(in, out);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A partial copy is deleted so a later call does not reuse it as though it
					// were complete.
					IOUtils.closeQuietly(out);
					if (imageFile != null) {
						imageFile.delete();
					}
				} finally {
					if (in != null) {
						IOUtils.closeQuietly(in);
					}
					if (out != null) {
						IOUtils.closeQuietly(out);
					}
				}
			}
		}
		return retPath;
	}

	/**
	 * Display decode bounded by 640*1000 through the truncating sample size.
	 */
	public static Bitmap getDisplayImage(Context context, Uri uri) {
		return ImageUtils.getCompressBitmapByUri(context, uri, 640, 1000);
	}
	
	public static Point getThumbnailDesireSizeByUri(Context context, Uri uri) {
		BitmapFactory.Options options = ImageUtils.getBoundOptionByUri(context, uri);
		Point ret = getThumbnailDesireSize(options.outWidth, options.outHeight);
		return ret;
	}
	
	public static Point getThumbnailDesireSizeByUri1(Context context, Uri uri) {
		BitmapFactory.Options options = ImageUtils.getBoundOptionByUri(context, uri);
		Point ret = getThumbnailDesireSize1(options.outWidth, options.outHeight);
		return ret;
	}
	
	/**
	 * Returns the raw header dimensions without scaling.
	 */
	public static Point getThumbnailOriginalSizeByUri(Context context, Uri uri) {
		BitmapFactory.Options options = ImageUtils.getBoundOptionByUri(context, uri);
		Point ret = new Point(options.outWidth, options.outHeight);
		return ret;
	}
	
	// scales the size down to fit within 200*200, keeping the aspect ratio
	private static Point getThumbnailDesireSize1(int width, int height) {
		int maxWidth = 200;
		int maxHeight = 200;
		if (width > maxWidth || height > maxHeight) {
			int w = 0;
			int h = 0;
			// Example: 400*800 becomes 100*200; square inputs take the else branch, so 300*300
			// becomes 200*200.
			if (width < height) {
				w = width * maxHeight / height;
				h = maxHeight;
			} else {
				w = maxWidth;
				h = maxWidth * height / width;
			}
			return new Point(w, h);
		} else {
			return new Point(width, height);
		}
	}
	
	// scales the size for a 100*100 thumbnail; very narrow images keep a short side of 62
	private static Point getThumbnailDesireSize(int width, int height) {
		int maxWidth = 100;
		int maxHeight = 100;
		if (width > maxWidth || height > maxHeight) {
			int w = 0;
			int h = 0;
			if (width < height) {
				// Example: 400*500 passes the 0.62 test and becomes 80*100, while 300*1000 fails
				// it and becomes 62*206, so the long side can exceed 100.
				if (width > height * 0.62) {
					w = width * maxHeight / height;
					h = maxHeight;
				} else {
					w = 62;
					h = 62 * height / width;
				}
			} else {
				if (height > width * 0.62) {
					w = maxWidth;
					h = maxWidth * height / width;
				} else {
					h = 62;
					w = 62 * width / height;
				}
			}
			return new Point(w, h);
		} else {
			return new Point(width, height);
		}
	}
}
