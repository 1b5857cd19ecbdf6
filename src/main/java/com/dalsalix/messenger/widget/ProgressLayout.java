/*
 * Draws a percentage overlay for the task identified by a message id: a dark band from the top
 * covering the unfinished part, and the percentage as text in the middle. Progress arrives through
 * onProgress events while the view is attached. Every value set is also written to a static map
 * keyed by id, so a view rebound to the same id through init starts from the last known value
 * instead of zero.
 */
package com.dalsalix.messenger.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import unnamed.AppState;
import unnamed.ProgressEvent;
import unnamed.ResourceIds;
import unnamed.Subscribe;

public class ProgressLayout extends RoundAngleLayout {

    private int progressId;
    private String progressFormat;


    /**
     * -1 means no progress set yet, and onDraw then draws nothing beyond the base layout; init
     * replaces it with a value of at least 0.
     */
    private int currentProgress = -1;
    private int width;
    private int height;
    private Paint mPaint;
    private Rect mSrcRect;
    private Rect mDestRect;
    private TextView progressText ;
    // Last known progress per progress id, shared across instances
    private static final Map<Integer,Integer> progressMap = new HashMap<>();

    public ProgressLayout(Context context) {
        super(context);
        initPaint();
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * Registers for ProgressEvent delivery while attached; unregister errors on detach are printed
     * and ignored.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppState.getSessionHandle().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            AppState.getSessionHandle().unregister(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }


    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Binds the view to an id and restores the stored progress, or 0 if there is none, so a
     * rebound view shows that id's state at once.
     */
    public void init(int messageId, String progressFormat) {
        this.progressId = messageId;
        this.progressFormat = progressFormat;
        Integer progress = progressMap.get(messageId);
        setProgress(progress ==null ? 0 : progress);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        mSrcRect = new Rect();
        mDestRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(currentProgress == -1){
            return;
        }
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(this.getResources().getColor(ResourceIds.ColorRes.color_black_80alpha));
        // Integer math: with height 200 and progress 25, 200*25/100 = 50, so the dark band covers
        // y 0 to 150 and the bottom 50 pixels stay clear; at 100 the band has zero height.
        canvas.drawRect(0,0,getWidth(),getHeight()-getHeight()*currentProgress/100,mPaint);
        mPaint.setColor(this.getResources().getColor(ResourceIds.ColorRes.transparent));
        canvas.drawRect(0,getHeight()-getHeight()*currentProgress/100,getWidth(),getHeight(),mPaint);

        mPaint.setTextSize(30);
        mPaint.setColor(this.getResources().getColor(ResourceIds.ColorRes.color_white));
        mPaint.setStrokeWidth(2.0f);

        Rect textBounds = new Rect();

        // The x offset comes from the width of "100%" rather than the drawn text, so the label's
        // left edge stays fixed as the digits change; y is the baseline at half height.
        String text = "100%";

        mPaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(currentProgress + "%", getWidth()/2 - textBounds.width()/2,getHeight()/2,mPaint);
    }

    /**
     * Ignores events for other message ids.
     */
    @Subscribe
    public void onProgress(ProgressEvent progress) {
        if(progress.messageId == this.progressId)
            setProgress(progress.progress);
    }


    /**
     * Stores the value under the current progressId before redrawing; before init that id is 0.
     */
    public void setProgress(int progress) {
        progressMap.put(progressId, progress);
        currentProgress = progress;
        invalidate();
    }

    public void show() {
        int visibility = getVisibility();
        if (visibility != VISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the view keeps its layout space.
     */
    public void hide() {
        int visibility = getVisibility();
        if (visibility != INVISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    private TextView getProgressText() {
        if (progressText == null) {
            progressText = (TextView) findViewById(ResourceIds.IdRes.progress_text);
        }
        if (progressText == null) {
            throw new IllegalStateException("Must have an TextView with id : progress_text");
        }
        return progressText;
    }

}
