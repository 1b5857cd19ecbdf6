/*
 * Draws a bar that shrinks inward from both sides as progress grows, green normally and red once
 * cancel is set. When progress reaches half the width, onDraw stops drawing and instead fires the
 * end listener, at most once. setVisibility stores the value in a field that onDraw checks, and it
 * does not call the superclass.
 */
package com.dalsalix.messenger.message.sendpanel.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BothWayProgressBar extends View {

    private Paint progressPaint;
    private Paint cancelPaint;
    private Context context;
    private int progress;
    /**
     * Holds the last value given to setVisibility; onDraw draws only while this equals VISIBLE and
     * ignores the view's own visibility state.
     */
    private int visibility;
    private boolean cancel = false;
    private OnProgressEndListener onProgressEndListener;

    public BothWayProgressBar(Context context) {
        this(context, null);
    }

    public BothWayProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        visibility = INVISIBLE;
        progressPaint = new Paint();
        progressPaint.setColor(Color.GREEN);
        cancelPaint = new Paint();
        cancelPaint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visibility == VISIBLE) {
            int height = getHeight();
            int width = getWidth();
            int center = width / 2;
            // With width 1080 the center is 540: progress 100 draws from x=100 to x=980, and
            // progress 540 or more reaches the listener branch instead.
            if (progress < center) {
                canvas.drawRect(progress, 0, width - progress, height, cancel ? cancelPaint : progressPaint);
            } else if (onProgressEndListener != null) {
                onProgressEndListener.onProgressEnd();
                // Cleared after the call so the end callback runs once, even though later redraws
                // keep landing in this branch.
                onProgressEndListener = null;
            }
        } else {
            canvas.drawColor(Color.argb(0, 0, 0, 0));
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        this.visibility = visibility;
        invalidate();
    }

    public void setOnProgressEndListener(OnProgressEndListener onProgressEndListener) {
        this.onProgressEndListener = onProgressEndListener;
    }

    public interface OnProgressEndListener {
        void onProgressEnd();
    }
}
