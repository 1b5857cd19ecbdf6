/*
 * Draws a fixed-size animated panel: a background bitmap, two fruit sprites scrolling upward
 * through the horizontal centre, and an overlay bitmap on top. A background thread advances both
 * vertical offsets every 18 ms and requests redraws. onDraw turns each offset into source and
 * destination rectangles, so a sprite enters from the bottom edge, crosses the view and leaves
 * through the top, clipped at each edge. Once a sprite has fully left, its offset wraps to zero
 * and a random fruit from the list replaces it. The two offsets move by the same step but start
 * half a cycle apart, and the thread stops on detach and restarts on reattach.
 */
package gensee.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.AppResources;

public class FruitSwitchView extends ImageView {
	private Bitmap backgroundBitmap;// 背景
	private Bitmap fruitBitmapLeft;// 水果
	private Bitmap fruitBitmapRight;// 水果
	private Bitmap layerBitmap;// 覆盖层

	private int viewWidth;
	private int viewHeight;

	private int fruitWidth;
	private int fruitHeight;

	private Rect srcRectLeft;
	private Rect dstRectLeft;

	private Rect srcRectRight;
	private Rect dstRectRight;

	/**
	 * Each offset counts the pixels the sprite's top edge has risen above the bottom of the view,
	 * from 0 up to viewHeight + fruitHeight before it wraps.
	 */
	private int offsetLeft;
	private int offsetRight;

	private Paint paint;

	/**
	 * Shared by the UI thread and the scroll thread; false ends the loop, and onAttachedToWindow
	 * reads it to decide whether a restart is needed.
	 */
	private volatile boolean running = true;

	private volatile Thread scrollThread;

	private List<Bitmap> fruitBitmaps = new ArrayList<Bitmap>();

	/**
	 * Pixels added on each tick; with the 18 ms sleep this is roughly 333 px per second.
	 */
	private int scrollStep = 6;

	public FruitSwitchView(Context context) {
		super(context);

		initView();
	}

	public FruitSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	private void initView() {
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), AppResources.Drawables.bg_fruits);
		fruitBitmapLeft = BitmapFactory.decodeResource(getResources(), AppResources.Drawables.icon_apple);
		fruitBitmapRight = BitmapFactory.decodeResource(getResources(), AppResources.Drawables.icon_orange);
		layerBitmap = BitmapFactory.decodeResource(getResources(), AppResources.Drawables.bg_layer);

		fruitBitmaps.add(BitmapFactory.decodeResource(getResources(), AppResources.Drawables.icon_apple));
		fruitBitmaps.add(BitmapFactory.decodeResource(getResources(), AppResources.Drawables.icon_banana));
		fruitBitmaps.add(BitmapFactory.decodeResource(getResources(), AppResources.Drawables.icon_cherry));
		fruitBitmaps.add(BitmapFactory.decodeResource(getResources(), AppResources.Drawables.icon_lemon));
		fruitBitmaps.add(BitmapFactory.decodeResource(getResources(), AppResources.Drawables.icon_grape));
		fruitBitmaps.add(BitmapFactory.decodeResource(getResources(), AppResources.Drawables.icon_orange));
		fruitBitmaps.add(BitmapFactory.decodeResource(getResources(), AppResources.Drawables.icon_watermelon));

		paint = new Paint();
		paint.setDither(true);
		paint.setFilterBitmap(true);

		// Starting the thread here means it runs from construction, before the view is attached or
		// measured.
		startScrolling();
	}

	private void startScrolling() {
		scrollThread = new Thread() {
			public void run() {
				while (running && scrollThread == this) {
					offsetLeft += scrollStep;
					// Wrapping waits until onSizeChanged has set viewHeight, and until then the
					// offset only grows. With viewHeight 300 and fruitHeight 100, the sprite
					// resets once its offset passes 400.
					if (viewHeight > 0 && offsetLeft > (viewHeight + fruitHeight)) {
						offsetLeft = 0;
						int randomIndex = new Random().nextInt(fruitBitmaps.size());
						fruitBitmapLeft = fruitBitmaps.get(randomIndex);
					}

					offsetRight += scrollStep;
					if (viewHeight > 0 && offsetRight > (viewHeight + fruitHeight)) {
						offsetRight = 0;
						int randomIndex = new Random().nextInt(fruitBitmaps.size());
						fruitBitmapRight = fruitBitmaps.get(randomIndex);
					}
					try {
						Thread.sleep(18);
					} catch (InterruptedException e) {
					}

					// postInvalidate is used because this runs off the UI thread; the loop only
					// stops when running becomes false or a newer thread replaces this one.
					postInvalidate();
				}
			}
		};
		scrollThread.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// running is false only after a detach, so the first attach does not start a second thread
		// beside the one from initView.
		if (!running) {
			running = true;
			startScrolling();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		running = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The measure specs are overridden, so the view always takes the background bitmap's pixel
		// size.
		setMeasuredDimension(backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;

		srcRectLeft = new Rect();
		dstRectLeft = new Rect();

		srcRectRight = new Rect();
		dstRectRight = new Rect();

		// Sizes come from the starting left bitmap and are used for every fruit drawn, whichever
		// bitmap is current.
		fruitWidth = fruitBitmapLeft.getWidth();
		fruitHeight = fruitBitmapLeft.getHeight();

		// Starts the right sprite half a cycle ahead: viewHeight 300 and fruitHeight 100 give 200,
		// which is inside the fully visible middle phase.
		offsetRight = viewHeight / 2 + fruitHeight / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 背景图片
		canvas.drawBitmap(backgroundBitmap, 0, 0, paint);

		// Three phases, shown with viewHeight 300 and fruitHeight 100. At offset 50 the bitmap's
		// top 50 rows fill y 250 to 300 as it enters. At offset 200 the whole bitmap fills y 100
		// to 200. At offset 350 rows 50 to 100 fill y 0 to 50 as it leaves.
		if (offsetLeft >= 0 && offsetLeft <= fruitHeight) {
			srcRectLeft.set(0, 0, fruitWidth, offsetLeft);
			dstRectLeft.set(viewWidth / 2 - fruitWidth / 2, viewHeight - offsetLeft, viewWidth / 2 + fruitWidth / 2, viewHeight);
			canvas.drawBitmap(fruitBitmapLeft, srcRectLeft, dstRectLeft, paint);
		} else if (fruitHeight < offsetLeft && offsetLeft <= viewHeight) {
			srcRectLeft.set(0, 0, fruitWidth, fruitHeight);
			dstRectLeft.set(viewWidth / 2 - fruitWidth / 2, viewHeight - offsetLeft, viewWidth / 2 + fruitWidth / 2, viewHeight - offsetLeft + fruitHeight);
			canvas.drawBitmap(fruitBitmapLeft, srcRectLeft, dstRectLeft, paint);
		} else if (offsetLeft > viewHeight) {
			srcRectLeft.set(0, offsetLeft - viewHeight, fruitWidth, fruitHeight);
			dstRectLeft.set(viewWidth / 2 - fruitWidth / 2, 0, viewWidth / 2 + fruitWidth / 2, fruitHeight - (offsetLeft - viewHeight));
			canvas.drawBitmap(fruitBitmapLeft, srcRectLeft, dstRectLeft, paint);
		}

		// The right sprite goes through the same three phases with its own offset and bitmap, at
		// the same horizontal centre.
		if (offsetRight >= 0 && offsetRight <= fruitHeight) {
			srcRectRight.set(0, 0, fruitWidth, offsetRight);
			dstRectRight.set(viewWidth / 2 - fruitWidth / 2, viewHeight - offsetRight, viewWidth / 2 + fruitWidth / 2, viewHeight);
			canvas.drawBitmap(fruitBitmapRight, srcRectRight, dstRectRight, paint);
		} else if (fruitHeight < offsetRight && offsetRight <= viewHeight) {
			srcRectRight.set(0, 0, fruitWidth, fruitHeight);
			dstRectRight.set(viewWidth / 2 - fruitWidth / 2, viewHeight - offsetRight, viewWidth / 2 + fruitWidth / 2, viewHeight - offsetRight + fruitHeight);
			canvas.drawBitmap(fruitBitmapRight, srcRectRight, dstRectRight, paint);
		} else if (offsetRight > viewHeight) {
			srcRectRight.set(0, offsetRight - viewHeight, fruitWidth, fruitHeight);
			dstRectRight.set(viewWidth / 2 - fruitWidth / 2, 0, viewWidth / 2 + fruitWidth / 2, fruitHeight - (offsetRight - viewHeight));
			canvas.drawBitmap(fruitBitmapRight, srcRectRight, dstRectRight, paint);
		}

		// 覆盖层图片
		canvas.drawBitmap(layerBitmap, 0, 0, paint);
	}

}
