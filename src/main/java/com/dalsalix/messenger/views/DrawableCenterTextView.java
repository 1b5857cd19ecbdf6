/*
 * Shifts the whole normal TextView drawing right by half the space its content leaves free, so a
 * start-aligned icon and text end up centred.
 */
package com.dalsalix.messenger.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView that centres its left drawable together with its text (or hint), as a search box
 * shows its magnifier and "搜索".
 */
public class DrawableCenterTextView extends TextView {

    public DrawableCenterTextView(Context context) {
        this(context, null);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Content must start at the left padding for the shift to centre it; a centred gravity
        // would move it twice.
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        CharSequence shown = getText().length() > 0 ? getText() : getHint();
        // For example, 40px of text, a 24px icon and 8px drawable padding give 72px. In a 200px
        // view with no padding, the shift is then 64px.
        float bodyWidth = (shown == null ? 0 : getPaint().measureText(shown.toString()))
                + (left == null ? 0 : left.getIntrinsicWidth() + getCompoundDrawablePadding());
        int saved = canvas.save();
        canvas.translate(Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth) / 2), 0);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
