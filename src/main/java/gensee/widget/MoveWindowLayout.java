/*
 * Makes a floating layout draggable inside a bounding area while still reporting single taps. It
 * intercepts every touch meant for its children and turns ACTION_MOVE deltas in raw screen
 * coordinates into changes of its top and right margins. Those margins are clamped to keep an edge
 * gap inside the area set through setTotalWidth and setTotalHeight. A GestureDetector sees the
 * same events, so a tap without dragging reaches the OnSingleTapUpListener. The layout params must
 * be MarginLayoutParams, and the totals must be set before dragging because clamping uses them.
 */
package gensee.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import gensee.player.GenseePlayerActivity;

import unnamed.ViewUtils;

public class MoveWindowLayout extends RelativeLayout {

	private int lastTouchX;
	private int lastTouchY;

	private int totalHeight;
	private int totalWidth;

	/**
	 * Static, so every instance shares the value computed by the latest initLayout: 10 dp, which
	 * is 30 px at a density of 3.
	 */
	private static int edgeMargin;

	private OnSingleTapUpListener singleTapUpListener;

	private GestureDetector gestureDetector;

	public MoveWindowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initLayout(context);
	}

	public MoveWindowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initLayout(context);
	}

	public MoveWindowLayout(Context context) {
		super(context);

		initLayout(context);
	}

	private void initLayout(Context context) {
		edgeMargin = ViewUtils.dp2px(context, 10.0F);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			public boolean onSingleTapUp(MotionEvent e) {
				if (singleTapUpListener != null)
					singleTapUpListener.onTap();

				return super.onSingleTapUp(e);
			}
		});
	}

	public void setSingleTapUpListener(OnSingleTapUpListener tapUpListener) {
		this.singleTapUpListener = tapUpListener;
	}

	public void setTotalHeight(int totalHeight) {
		// The view is hidden when its bottom edge would reach more than edgeMargin past the new
		// height; otherwise its visibility follows the player's small-window flag.
		if (((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin + getHeight() > edgeMargin + totalHeight) {
			setVisibility(View.GONE);
		} else {
			if (!GenseePlayerActivity.smallWindowVisible) {
				setVisibility(View.GONE);
			} else {
				setVisibility(View.VISIBLE);
			}
		}

		this.totalHeight = totalHeight;
	}

	public void setTotalWidth(int totalWidth) {
		this.totalWidth = totalWidth;
	}

	private void moveBy(int dx, int dy) {
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
		int top = layoutParams.topMargin + dy;
		// dx is subtracted because the window is placed by its right margin: moving the finger
		// right shrinks the gap to the right edge.
		int right = layoutParams.rightMargin - dx;

		if (top < edgeMargin) {
			top = edgeMargin;
		}

		if (right < edgeMargin) {
			right = edgeMargin;
		}

		// Upper bounds are checked after the lower ones, so the upper bound wins when the area is
		// too small. With totalHeight 1000, height 200 and edgeMargin 30, top stays between 30 and
		// 770.
		if (top >= totalHeight - edgeMargin - getHeight()) {
			top = totalHeight - edgeMargin - getHeight();
		}

		if (right >= totalWidth - edgeMargin - getWidth()) {
			right = totalWidth - edgeMargin - getWidth();
		}

		layoutParams.topMargin = top;
		layoutParams.rightMargin = right;

		setLayoutParams(layoutParams);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true routes every touch to onTouchEvent, so child views never receive touches.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 首次移动只记录位置
			if (lastTouchX != 0 && lastTouchY != 0) {
				int dx = ((int) event.getRawX()) - lastTouchX;
				int dy = ((int) event.getRawY()) - lastTouchY;

				moveBy(dx, dy);
			}

			lastTouchX = (int) event.getRawX();
			lastTouchY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			lastTouchX = 0;
			lastTouchY = 0;
			break;
		default:
			break;
		}

		// Every event, drags included, is passed on so the detector can recognise a tap; returning
		// true keeps the rest of the gesture coming to this view.
		gestureDetector.onTouchEvent(event);

		return true;
	}

	public interface OnSingleTapUpListener {
		public void onTap();
	}

}
