/*
 * Shows a count inside a container and plays pop-in scale animations for the container and for the
 * number. A caller sets the count with setLetterCount and then calls animateContainer and
 * animateNumber. Each of those runs from a posted runnable, reads the target's current size,
 * scales the target from zero to full size around its centre with the local OvershootInterpolator,
 * and makes it visible.
 */
package com.dalsalix.messenger.home.view.envelopeView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

public class BeatTextView extends RelativeLayout {
    private RelativeLayout container;
    private TextView numberText;

    public BeatTextView(Context context) {
        this(context, null);
    }

    public BeatTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All constructors chain here, so initViews runs for every instance before any public
        // method can be called.
        initViews();
    }

    /**
     * Shows the count as plain decimal text, e.g. 6 becomes "6".
     */
    public void setLetterCount(int count) {
        String text = String.valueOf(count);
        numberText.setText(text);
    }

    private void initViews() {
        inflate(getContext(), R.layout.envelope_beat_text, this);
        container = (RelativeLayout) findViewById(R.id.envelope_beat_container);
        numberText = (TextView) findViewById(R.id.envelope_beat_num);
    }

    /**
     * Animates the number
     */
    public void animateNumber() {
        post(new Runnable() {
            @Override
            public void run() {
                // Size is read inside the posted runnable rather than at call time. Pivots are
                // absolute pixels, so a 40×20 text gets pivot (20, 10), its centre.
                int yPivot = numberText.getHeight() / 2;
                int xPivot = numberText.getWidth() / 2;
                ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, xPivot, yPivot);
                // Tension 0.9 gives a slight overshoot past full size. The container below uses
                // 2.2 over a longer 520 ms for a stronger bounce.
                scaleAnimation.setInterpolator(new OvershootInterpolator(0.9f));
                scaleAnimation.setDuration(440);
                numberText.startAnimation(scaleAnimation);
                numberText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Animates the container that stores the number
     */
    public void animateContainer() {
        post(new Runnable() {
            @Override
            public void run() {
                int yPivot = container.getHeight() / 2;
                int xPivot = container.getWidth() / 2;
                final ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, xPivot, yPivot);
                scaleAnimation.setInterpolator(new OvershootInterpolator(2.2f));
                scaleAnimation.setDuration(520);
                container.startAnimation(scaleAnimation);
                container.setVisibility(View.VISIBLE);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }
}
