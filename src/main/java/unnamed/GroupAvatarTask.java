/*
 * Builds a group avatar from up to nine member images and uploads it. run() asks ImageLoader for
 * the bitmaps. In the callback, composeImage uses gridLayout for the column count and drawCell to
 * paint each scaled image onto a 200x200 light-gray canvas, in a layout chosen by the image count.
 * saveBitmap then writes the canvas to a PNG named after the group JID. The saved file is decoded
 * again and handed to MediaUploader with the handler. When composeImage returns no path, the
 * handler gets message 419 instead.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalsalix.messenger.IMEUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 群头像任务
 */
public class GroupAvatarTask implements Runnable{
	/**
	 * Caps how many loaded bitmaps composeImage draws; any bitmaps past the ninth are ignored.
	 */
	public static int MAX_IMAGES = 9; //最多拼接9张图片
	/**
	 * Passed to composeImage as gridColumn, where it is used as the pixel gap between cells and
	 * around the edge, not as a column count.
	 */
	int gridColumns = 2; //图片间距为2
	/**
	 * Used as both the width and the height of the composed canvas.
	 */
	int iconSize = 200; //默认大小为200
	
	private Handler handler;
	private ArrayList<String> imagePaths; //图集路径集合
	private String groupJid;

	public GroupAvatarTask(Handler handler,String groupJid, ArrayList<String> imagePaths){
		this.handler=handler;
		this.groupJid=groupJid;
		this.imagePaths=imagePaths;
	}
	
	@Override
	public void run() {
		// Asks the loader for 120x120 images and names the contact drawable for empty URIs and
		// failed loads.
		DisplayOptions options = new DisplayOptions.Builder()
		 .showImageForEmptyUri(ResourceIds.DrawableRes.ic_contact_used)
		 .showImageOnFail(ResourceIds.DrawableRes.ic_contact_used)
		 .showImageForEmptyUri(ResourceIds.DrawableRes.ic_contact_used)
		 .size(120,120)
		 .build();
		// Composing and uploading happen only inside this callback, once the loader reports its
		// list of bitmaps.
		ImageLoader.getInstance().loadBitmaps(imagePaths, options, new BitmapsLoadedCallback() {
			/**
			 * 图片集合加载完毕回调
			 */
			@Override
		    public void onBitmapsLoaded(ArrayList<Bitmap> bitmaps) {
				String uri = composeImage(gridColumns, bitmaps, iconSize, iconSize);
				if(!TextUtils.isEmpty(uri)){ //文件存在,则执行更新群头像
					Logger2.print("加载的图片完成拼接,开始执行更新群头像");
					// The file is decoded again because composeImage recycles its canvas bitmap in
					// its finally block, so that bitmap cannot be reused here.
					Bitmap bitmap = BitmapFactory.decodeFile(uri);
					new MediaUploader().uploadGroupAvatar(handler,bitmap,groupJid);
				}else{ //文件不存在
					if(handler!=null){
						// Failure goes out as what 419 with groupJID and result=false in the data
						// Bundle; with a null handler the failure is not reported.
						Message msg=handler.obtainMessage(419);
						Bundle data=new Bundle();
						data.putString("groupJID", groupJid);
						data.putBoolean("result", false);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
		    }
		});	
	}
	
	/**
	 * 图片拼接,返回保存后的文件路径
	 */
	private String composeImage(int gridColumn,ArrayList<Bitmap> bitmaps, int dWidth, int dHeight) {
		String uri = null;
		// A null or empty list yields a null path, which run() treats as failure.
		if (bitmaps == null || bitmaps.isEmpty()) {
			uri = null;
		}else{
			int bsize = bitmaps.size();
			if (bsize > MAX_IMAGES) {
				bsize = MAX_IMAGES;
			}
			// gridLayout returns {rows, columns}; only the column count drives the cell size.
			int[] columns = gridLayout(bsize);
			int columnCount = columns[1];
			int padding = gridColumn;
			// With the 200-pixel canvas and a padding of 2: three columns give (200-8)/3 = 64, and
			// two columns give (200-6)/2 = 97.
			int cellWidth = (dWidth - padding * (columnCount + 1)) / columnCount; //画布边长=(位图边长+空隙)*列数+空隙
			Bitmap bitmap = null;
			Canvas canvas = null;
			bitmap = Bitmap.createBitmap(dWidth, dHeight,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			
			// 将画布填充为浅灰色
			canvas.drawColor(Color.argb(255, 230,230, 230));
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			Bitmap b = null;
			Matrix matrix; // 缩放矩阵
			for (int i = 0; i < bsize; i++) {
				b = bitmaps.get(i);
				// columnIndex holds the row (i / columnCount) and rowIndex the column (i %
				// columnCount). For example, with 3 columns, i=5 gives row 1, column 2.
				int columnIndex = i / columnCount;
				int rowIndex = i % columnCount;
				if(bsize==1){
					// A single image gets one column, so the size becomes (200-4)/2 = 98 rather
					// than 196.
					cellWidth = (dWidth - padding * (columnCount + 1)) / 2; //只有一个时取一半大小
				}
				
				// These are centering anchors. With 200 and 2, drawTopx and drawLeft are 101 (just
				// past the midline) and drawRight is 99 (just before it). drawBottom centers one
				// cell: 68 for 64-pixel cells, 51 for 97-pixel cells.
				int drawTopx = (dHeight + padding) / 2;
				int drawTopy = (dHeight - padding) / 2;
				int drawLeft = (dWidth + padding) / 2;
				int drawRight = (dWidth - padding) / 2;
				int drawBottom = (dHeight - cellWidth) / 2;
				// This is the plain grid cell. For example, with 3 columns and i=4: left = 64+4 =
				// 68, top = 68, right = bottom = 132.
				int left = cellWidth * rowIndex + padding * (rowIndex + 1);
				int top = cellWidth * columnIndex + padding * (columnIndex + 1);
				int right = left + cellWidth;
				int bottom = top + cellWidth;
				float b_width = b.getWidth();
				float b_height = b.getHeight();
				// Each axis is scaled separately to cellWidth, so a non-square source is stretched
				// into a square.
				float sx = (float) cellWidth / b_width;
				float sy = (float) cellWidth / b_height;
				matrix = new Matrix();
				matrix.postScale(sx, sy);
				// b now refers to the scaled bitmap from createBitmap, which is what the recycle
				// at the end of the loop releases.
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
						matrix, true);
				if (bsize == 1) { //一个,画在正中间
					// For example, leftSize = (200-98)/2 = 51, so the one image fills 51..149 on
					// both axes.
					int leftSize=(dHeight - cellWidth) / 2;
					drawCell(canvas, paint, b, leftSize, leftSize, leftSize+cellWidth, leftSize+cellWidth);
				} else if (bsize == 2) { //两个,并排且上下居中
					// Two 97-pixel cells sit at x=2 and x=101, spanning y 51..148.
					drawCell(canvas, paint, b, left, drawBottom, right, drawBottom+cellWidth);
				} else if (bsize == 3) { 
					if(i==0){ //第一个画在第一行正中
						// With 97-pixel cells, the first image is centered at x 51..148 on the top
						// row. Images 1 and 2 fill the bottom row from y=101, at x=101 and x=2.
						drawCell(canvas, paint, b, drawBottom, top, drawBottom+cellWidth, bottom);
					}else{
						drawCell(canvas, paint, b, left, drawTopx, right, drawTopx+cellWidth); //第二行
					}
				} else if(bsize==4){ //四个,两行两列
					drawCell(canvas, paint, b, left, top, right, bottom);
				}else if(bsize==5){
					if(i<3){
						// The top three images end at y=99 (y 35..99), at x 2, 68 and 134. Images
						// 3 and 4 start at y=101, at x 34 and 100.
						drawCell(canvas, paint, b, left, drawRight-cellWidth, right, drawRight); //上边
					}else{
						int leftx=cellWidth*(i-3)+(i-2)*padding+cellWidth/2;
						drawCell(canvas, paint, b, leftx, drawTopx, leftx+cellWidth, drawTopx+cellWidth); //下边
					}
				}else if(bsize==6){ //六个
					if(i<2){ //第一行左右各缩进一半
						// Top row: x 34 and 100. Middle row: images 2 and 3 take the outer slots
						// x=2 and x=134. Bottom row: images 4 and 5 at x 34 and 100, spanning y
						// 135..199.
						int leftsum=left+cellWidth/2;
						drawCell(canvas, paint, b, leftsum, top, leftsum+cellWidth, top+cellWidth);
					}else if(i==2){ //第二行,第一个
						int leftsum=cellWidth*(i-2)+(i-1)*padding;
						drawCell(canvas, paint, b, leftsum, drawBottom, leftsum+cellWidth, drawBottom+cellWidth);
					}else if(i==3){ //第二行,第二个
						int leftsum=padding*3+cellWidth*2;
						drawCell(canvas, paint, b, leftsum, drawBottom, leftsum+cellWidth, drawBottom+cellWidth);
					}else{ //第三行
						int leftsum=(i-3)*padding+(i-3-1)*cellWidth+cellWidth/2;
						drawCell(canvas, paint, b, leftsum, drawTopx+padding+cellWidth/2, leftsum+cellWidth, drawTopx+padding+cellWidth/2+cellWidth);
					}
				}else if(bsize==7){ //七个
					if(i<2){ //第一行左右各缩进一半
						// Seven images split 2-3-2. The rows start at y 2, 68 and 135, with the
						// outer rows shifted half a cell to x 34 and 100.
						int leftsum=left+cellWidth/2;
						drawCell(canvas, paint, b, leftsum, top, leftsum+cellWidth, top+cellWidth);
					}else if(i>1 && i<5){ //第二行,共三个
						int leftsum=cellWidth*(i-2)+(i-1)*padding;
						drawCell(canvas, paint, b, leftsum, drawBottom, leftsum+cellWidth, drawBottom+cellWidth);
					}else{ //第三行
						int leftsum=(i-4)*padding+(i-4-1)*cellWidth+cellWidth/2;
						drawCell(canvas, paint, b, leftsum, drawTopx+padding+cellWidth/2, leftsum+cellWidth, drawTopx+padding+cellWidth/2+cellWidth);
					}
				}else if(bsize==8){ //八个
					if(i==0){ //第一个
						// Eight images split 2-3-3. The top pair sits either side of the midline
						// at x 35 and 101. topsum serves as the right edge of the middle row, for
						// example i=2 gives 2..66. The bottom row spans y 133..197.
						drawCell(canvas, paint, b, drawRight-cellWidth, padding, drawRight, padding+cellWidth);
					}else if(i==1){ //第二个
						drawCell(canvas, paint, b, drawLeft, padding, drawLeft+cellWidth, padding+cellWidth);
					}else if(i>1 && i<5){ //第二行,共三个
						int leftsum=cellWidth*(i-2)+(i-1)*padding;
						int topsum=cellWidth*(i-1)+(i-1)*padding;
						drawCell(canvas, paint, b, leftsum, drawBottom, topsum, drawBottom+cellWidth);
					}else{ //第三行,共三个
						int leftsum=(i-4)*padding+(i-4-1)*cellWidth;
						drawCell(canvas, paint, b, leftsum, drawTopx+cellWidth/2, leftsum+cellWidth, drawTopx+cellWidth/2+cellWidth);
					}
				}else if (bsize == 9 ) { //九个,三行三列
					drawCell(canvas, paint, b, left, top, right, bottom);
				}
				// Frees this cell's scaled copy before the next image is drawn.
				b.recycle();
			}
			try {
				Logger2.print("加载的图片，拼接完成");
				// The file name depends only on the group JID, so composing again for the same
				// group replaces the earlier file.
				uri = saveBitmap(bitmap, groupJid+".png");
			} catch (Exception e) {
				e.printStackTrace();
				Logger2.print("加载的图片，保存拼接失败");
			} finally {
				// The canvas bitmap is recycled whether or not the save succeeded.
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		return uri;
	}
	
	private void drawCell(Canvas canvas,Paint paint,Bitmap b,int left,int top,int right,int bottom){
		// A null source rectangle draws the whole bitmap, stretched to fit the target rectangle.
		canvas.drawBitmap(b, null, new Rect(left, top, right, bottom), paint);
	}

	/**
	 * Returns {rows, columns}: 1 gives {1,1}, 2 gives {1,2}, 3 or 4 gives {2,2}, and 5 to 9 give
	 * three columns.
	 */
	protected int[] gridLayout(int length) {
		int[] columns = new int[2];
		if (length < 3) {
			columns[0] = 1;
			columns[1] = length;
		} else if (length <= 4) {
			columns[0] = 2;
			columns[1] = 2;
		} else {
			int temprow = length / 3;
			// Rows are rounded up. For example, 7 gives 7/3 = 2 plus one for the remainder, so 3
			// rows.
			columns[0] = temprow + (length % 3 == 0 ? 0 : 1);
			columns[1] = 3;
		}
		return columns;
	}
	
	/**
	 * 保存bitmap
	 * @throws Exception
	 */
	private String saveBitmap(Bitmap bm, String picName) throws Exception {
		// The path is formed by plain concatenation, so the storage dir string must end with a
		// separator for the file to land inside it.
		String destPath=IMEUtils.getAppStorageDir() + picName;
		File f = new File(destPath);
		if (f.exists()) {
			f.delete();
		}
		FileOutputStream out = new FileOutputStream(f);
		// The path is returned whatever compress reports, so callers see a path whenever no
		// exception was thrown.
		if (bm.compress(Bitmap.CompressFormat.PNG, 100, out)) {
			out.flush();
			out.close();
		}
		return destPath;
	}
}
