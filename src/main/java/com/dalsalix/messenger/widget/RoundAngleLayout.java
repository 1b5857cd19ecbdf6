package com.dalsalix.messenger.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose content, and what a subclass draws in onDraw, is clipped to rounded corners.
 */
public class RoundAngleLayout extends FrameLayout {

    private final Path corners = new Path();
    private final float radius;

    public RoundAngleLayout(Context context) {
        this(context, null);
    }

    public RoundAngleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundAngleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A 6dp corner radius.
        radius = 6 * getResources().getDisplayMetrics().density;
        // A layout does not draw itself unless told to; subclasses draw over their content in onDraw.
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every size change, so the corners follow the view's current bounds.
        corners.reset();
        corners.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // Clipping in draw(), not dispatchDraw(), takes in the background, onDraw and the
        // children. The restore keeps the clip from reaching anything drawn after.
        int saved = canvas.save();
        canvas.clipPath(corners);
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
