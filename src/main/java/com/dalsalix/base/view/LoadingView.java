/*
 * Draws a spinning 270-degree arc. A ValueAnimator sweeps angle from 0 to 360 and asks for a
 * redraw on each frame. The animator field also serves as the running flag: startLoading builds it
 * only when it is null, stopLoading cancels and clears it, and onDraw draws only while it is set.
 * Detaching the view from its window stops the animator.
 */
package com.dalsalix.base.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import unnamed.R;

/**
 * Spinner: an arc turning once a second while loading, nothing when stopped.
 */
public class LoadingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private ValueAnimator animator;
    private float angle;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke has a round cap and is 3 dp wide. onDraw insets the arc by this width so the
        // stroke stays inside the view.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setDefaultCircleColor();
    }

    public void setCircleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setDefaultCircleColor() {
        setCircleColor(getResources().getColor(R.color.loadingview_color));
    }

    public void startLoading() {
        // A second call while the spinner runs returns here, so only one animator ever drives the
        // view.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat hands out a boxed Float. The value is the arc's start angle in degrees
                // and runs from 0 up to 360 over each second.
                angle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopLoading() {
        if (animator != null) {
            animator.cancel();
            // Clearing the field lets the next startLoading build a new animator, and it makes
            // onDraw skip drawing.
            animator = null;
        }
        // The view is redrawn even when nothing was running, so a stop always leaves it blank.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animator is stopped here so it does not go on invalidating a view that is no longer
        // attached.
        stopLoading();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 32 dp is the size the view asks for, and resolveSize fits it to the parent's spec. At
        // density 2 it asks for 64 px, but an exact spec of 100 px gives 100.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float inset = paint.getStrokeWidth();
        // The arc is a centred square of the smaller side, inset by one stroke width on each edge.
        // For a 64x64 view with a 6 px stroke, side is 64 - 12 = 52, so the bounds are 6,6 to
        // 58,58.
        float side = Math.min(getWidth(), getHeight()) - 2 * inset;
        arcBounds.set((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
        canvas.drawArc(arcBounds, angle, 270, false, paint);
    }
}
