/*
 * Tracks the soft keyboard by comparing the window's visible frame with its first measured bottom
 * and tells registered listeners when the keyboard appears or goes away. It also pins its own
 * measured height to the first height it was given. With an adjustResize window, the layout
 * therefore keeps its size while the keyboard takes space. The context passed in must be an
 * Activity, because the layout listener casts it to one.
 */
package com.dalsalix.messenger.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger2;

/**
 * 当EditText编辑焦点变化时，依然保留软键盘后，该布局中，再次获取了软键盘的高度
 *
 */
public class SoftKeyboardSizeWatchLayout extends RelativeLayout {
    private Context context;
    /**
     * -1 means no layout pass has been seen yet.
     */
    private int lastKeyboardHeight = -1;
    private int keyboardHeight = -1;
    // 由于软键盘出现，弹出adjustResize事件之前，原始高度
    protected int initialHeight = 0;
    // 布局最初的高度
    protected int fixedWidth;
    // 键盘是否打开
    protected boolean keyboardVisible = false;

    /**
     * Created on the first addKeyboardListener call. It is null until then, so the loops check it
     * before notifying.
     */
    private List<OnKeyboardStateListener> listeners;

    public SoftKeyboardSizeWatchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // 在onLayout结束后，获取布局内组件的情况
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        ((Activity) context).getWindow().getDecorView()
                                .getWindowVisibleDisplayFrame(r);

                        // 屏幕的高度
                        if (initialHeight == 0) {
                            initialHeight = r.bottom;
                        }

                        // Example: a first bottom of 1920 that later shrinks to 1100 gives a
                        // keyboard height of 820, reported through onKeyboardShown(820).
                        keyboardHeight = initialHeight - r.bottom;

                        // The first time, jus to fill-up the lastKeyboardHeight
                        if (lastKeyboardHeight == -1) {
                            // The first pass only records the height, so no listener is told
                            // anything before a change has been seen.
                            lastKeyboardHeight = keyboardHeight;
                        }

                        // Listeners hear about changes only, and any height of zero or below
                        // counts as hidden.
                        if (keyboardHeight != lastKeyboardHeight) {
                            if (keyboardHeight > 0) {// 显示软键盘时
                                keyboardVisible = true;
                                if (listeners != null) {
                                    for (OnKeyboardStateListener listener : listeners) {
                                        listener.onKeyboardShown(keyboardHeight);
                                    }
                                }
                            } else
                            // 隐藏软键盘时
                            {
                                keyboardVisible = false;
                                if (listeners != null) {
                                    for (OnKeyboardStateListener listener : listeners) {
                                        listener.onKeyboardHidden();
                                    }
                                }
                            }
                        }

                        lastKeyboardHeight = keyboardHeight;
                    }
                });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (fixedWidth == 0) {
            // Only the first nonzero height is kept; a zero height leaves it at 0 so a later size
            // change can set it.
            fixedWidth = h;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger2.logDebug( fixedWidth + "  整个view的高度   " + MeasureSpec.getSize(heightMeasureSpec));
        // Once the first height is known, the height spec is replaced by that value with the
        // incoming mode. The layout therefore measures to the same height after the window
        // shrinks.
        if (fixedWidth != 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(fixedWidth, mode));

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The same listener can be added more than once and is then called once per addition; there is
     * no way to remove one.
     */
    public void addKeyboardListener(OnKeyboardStateListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<OnKeyboardStateListener>();
        }
        listeners.add(listener);
    }

    public interface OnKeyboardStateListener {
        public void onKeyboardHidden();

        public void onKeyboardShown(int keyboardHeight);

    }
}
