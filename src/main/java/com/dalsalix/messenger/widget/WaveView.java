/*
 * Draws a wave image scrolling sideways along the bottom of the view, clipped to the shape of a
 * mask image. A background thread moves the scroll offsets and calls postInvalidate, and onDraw
 * reads those offsets to choose the source window. Two copies of the same wave image are chained:
 * when one scrolls past its end, the other takes over from offset zero. onSizeChanged must run
 * before the first onDraw, because it creates the rectangles and reads the image widths that
 * onDraw uses.
 */
package com.dalsalix.messenger.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import unnamed.ResourceIds;
import unnamed.ViewUtils;

public class WaveView extends View {
    private Bitmap mSrcBitmap, mSrcBitmap1, mSrcBitmapPre, mSrcBitmapPre1;
    private Bitmap mMaskBitmap;
    private Rect mSrcRect;
    private Rect mSrcRectPre;
    private Rect mSrcRect1;
    private Rect mSrcRectPre1, mDestRectAll;
    private Rect mDestRect;
    private Rect mDestRectPre;
    private Rect mDestRect1;
    private Rect mDestRectPre1;
    /**
     * The size fields are image widths in pixels, copied from the bitmaps in onSizeChanged;
     * bitmapHeight sets the height of the wave band.
     */
    private int mTotalWidth, mTotalHeight, size1, size2, sizePre1, sizePre2, bitmapHeight;
    private Paint mBitmapPaint;


    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        initBitmap();
        mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        mSpeed = ViewUtils.dp2px(context, WAVE_TRANS_SPEED);
        mDrawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.DITHER_FLAG);

        // Advances the wave offsets and requests a redraw every 80 ms, until the view is detached
        ticker = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    if (flagPre) {
                        // Each tick moves the offset by mSpeed + 5 pixels; if mSpeed works out to
                        // 12 px, the wave moves 17 px every 80 ms.
                        mCurrentPositionPre = mCurrentPositionPre + mSpeed + 5;
                        if (mCurrentPositionPre > sizePre1) {
                            // The second copy restarts at 0. Its left edge was already entering at
                            // x = sizePre1 - offset, close to 0, so the hand-over shows no jump.
                            mCurrentPositionPre1 = 0;
                            flagPre = false;
                        }
                    } else {
                        mCurrentPositionPre1 = mCurrentPositionPre1 + mSpeed + 5;
                        if (mCurrentPositionPre1 > sizePre2) {
                            mCurrentPositionPre = 0;
                            flagPre = true;
                        }
                    }
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // postInvalidate is used because this runs off the UI thread.
                    postInvalidate();
                }
            }
        };
        ticker.start();
    }

    private final Thread ticker;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The ticker holds the view; it ends with the view's screen.
        ticker.interrupt();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mTotalWidth = w;
        mTotalHeight = h;
        mSrcRect = new Rect();
        mSrcRect1 = new Rect();
        mDestRect = new Rect();
        mDestRect1 = new Rect();
        mSrcRectPre = new Rect();
        mSrcRectPre1 = new Rect();
        mDestRectPre = new Rect();
        mDestRectPre1 = new Rect();
        int bw = mMaskBitmap.getWidth();
        int bh = mMaskBitmap.getHeight();
        size1 = mSrcBitmap.getWidth();
        size2 = mSrcBitmap1.getWidth();
        sizePre1 = mSrcBitmapPre.getWidth();
        sizePre2 = mSrcBitmapPre1.getWidth();
        bitmapHeight = mSrcBitmap.getHeight();
        mMaskSrcRect = new Rect(0, 0, bw, bh);
        mMaskDestRect = new Rect(0, 0, mTotalWidth, mTotalHeight);
        // The wave band spans the full width and the bottom bitmapHeight pixels of the view.
        mDestRectAll = new Rect(0, mTotalHeight - bitmapHeight, mTotalWidth, mTotalHeight);
    }

    private Paint mPicPaint;

    private Rect mMaskDestRect;

    private Rect mMaskSrcRect;

    private PorterDuffXfermode mPorterDuffXfermode;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(mDrawFilter);
        canvas.drawColor(0);
        // An offscreen layer keeps the DST_IN mask below acting only on the wave drawn here, not
        // on what is behind the view.
        int layer = canvas.saveLayer(0f, 0f, mTotalWidth, mTotalHeight, null, Canvas.ALL_SAVE_FLAG);
        if (flagPre) {
            // The whole view-width window lies inside the leading copy, so one draw fills the
            // band.
            if (mCurrentPositionPre >= 0 && mCurrentPositionPre <= sizePre1 - mTotalWidth) {
                mSrcRectPre.set(mCurrentPositionPre, 0, mCurrentPositionPre + mTotalWidth, bitmapHeight);
                canvas.drawBitmap(mSrcBitmapPre, mSrcRectPre, mDestRectAll, mBitmapPaint);
            } else if ((sizePre1 - mTotalWidth < mCurrentPositionPre && mCurrentPositionPre < sizePre1)) {
                mSrcRectPre.set(mCurrentPositionPre, 0, sizePre1, bitmapHeight);
                mDestRectPre.set(0, mTotalHeight - bitmapHeight, sizePre1 - mCurrentPositionPre, mTotalHeight);
                canvas.drawBitmap(mSrcBitmapPre, mSrcRectPre, mDestRectPre, mBitmapPaint);
                mSrcRectPre1.set(0, 0, mTotalWidth - sizePre1 + mCurrentPositionPre, bitmapHeight);
                mDestRectPre1.set(sizePre1 - mCurrentPositionPre, mTotalHeight - bitmapHeight, mTotalWidth, mTotalHeight);
                canvas.drawBitmap(mSrcBitmapPre1, mSrcRectPre1, mDestRectPre1, mBitmapPaint);
            }
        } else {
            if (mCurrentPositionPre1 >= 0 && mCurrentPositionPre1 <= sizePre2 - mTotalWidth) {
                mSrcRectPre1.set(mCurrentPositionPre1, 0, mCurrentPositionPre1 + mTotalWidth, bitmapHeight);
                canvas.drawBitmap(mSrcBitmapPre1, mSrcRectPre1, mDestRectAll, mBitmapPaint);
            } else if (sizePre2 - mTotalWidth < mCurrentPositionPre1 && mCurrentPositionPre1 < sizePre2) {
                mSrcRectPre1.set(mCurrentPositionPre1, 0, sizePre2, bitmapHeight);
                mDestRectPre1.set(0, mTotalHeight - bitmapHeight, sizePre2 - mCurrentPositionPre1, mTotalHeight);
                canvas.drawBitmap(mSrcBitmapPre1, mSrcRectPre1, mDestRectPre1, mBitmapPaint);
                mSrcRectPre.set(0, 0, mTotalWidth - sizePre2 + mCurrentPositionPre1, bitmapHeight);
                mDestRectPre.set(sizePre2 - mCurrentPositionPre1, mTotalHeight - bitmapHeight, mTotalWidth, mTotalHeight);
                canvas.drawBitmap(mSrcBitmapPre, mSrcRectPre, mDestRectPre, mBitmapPaint);
            }
        }

        // DST_IN keeps wave pixels only where the mask is opaque, scaled by its alpha; the mask is
        // stretched over the whole view.
        mBitmapPaint.setXfermode(mPorterDuffXfermode);
        canvas.drawBitmap(mMaskBitmap, mMaskSrcRect, mMaskDestRect, mBitmapPaint);
        // Clearing the mode again lets the next frame's strips draw normally.
        mBitmapPaint.setXfermode(null);
        canvas.restoreToCount(layer);
    }

    private void initBitmap() {
        // Each resource must be a BitmapDrawable, or the cast throws.
        mSrcBitmap = ((BitmapDrawable) getResources().getDrawable(ResourceIds.DrawableRes.wave_bg_1)).getBitmap();
        mSrcBitmap1 = ((BitmapDrawable) getResources().getDrawable(ResourceIds.DrawableRes.wave_bg_2)).getBitmap();
        mSrcBitmapPre = ((BitmapDrawable) getResources().getDrawable(ResourceIds.DrawableRes.wave_pre)).getBitmap();
        // Both chained copies come from the same resource, so sizePre1 and sizePre2 are equal.
        mSrcBitmapPre1 = ((BitmapDrawable) getResources().getDrawable(ResourceIds.DrawableRes.wave_pre)).getBitmap();
        mMaskBitmap = ((BitmapDrawable) getResources().getDrawable(ResourceIds.DrawableRes.wave_circle)).getBitmap();
    }

    private boolean flag = true;
    /**
     * True while the first copy (mSrcBitmapPre) leads the scroll; the ticker flips it at each
     * hand-over and onDraw picks its branch from it.
     */
    private boolean flagPre = true;
    /**
     * In dp; the constructor converts it to pixels for mSpeed.
     */
    private static final int WAVE_TRANS_SPEED = 6;
    private int mSpeed;

    private PaintFlagsDrawFilter mDrawFilter;
    private int mCurrentPosition, mCurrentPosition1, mCurrentPositionPre, mCurrentPositionPre1;

    private void initPaint() {
        mBitmapPaint = new Paint();
        mBitmapPaint.setDither(true);
        // Filtering smooths the image when a source rectangle is scaled into a different
        // destination size.
        mBitmapPaint.setFilterBitmap(true);
        mPicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPicPaint.setDither(true);
        mPicPaint.setColor(0xffff0000);
    }
}
