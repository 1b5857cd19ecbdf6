/*
 * Builds an envelope whose covers fold open on the first layout while the envelope fades in and
 * drops, then lets a stack of letter cards and a count badge pop up on a fixed timeline. On that
 * first global layout it sizes its children from the envelope image's measured height and starts
 * the cover and drop animators. It also posts delayed starts for LetterView's entrance and
 * BeatTextView's two animations. Orders reach LetterView and BeatTextView together through setData
 * or refreshLetters.
 */
package com.dalsalix.messenger.home.view.envelopeView;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import java.util.ArrayList;

import unnamed.PaymentOrder;

public class EnvelopeView extends RelativeLayout {
    /**
     * Pixel distance the envelope moves down when it appears. It is also added, times 1.5, to the
     * container's height.
     */
    private int downDistance;
    private ImageView coverFront;
    private ImageView coverFlap;
    private ImageView envelopeImage;
    private RelativeLayout container;
    private RelativeLayout envelopeLayout;
    private LetterView letterView;
    private View background;
    private BeatTextView beatText;
    private TextView payButton;

    public EnvelopeView(Context context) {
        this(context, null);
    }

    public EnvelopeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnvelopeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
        registerLayoutListener();
    }

    public void setPayClickListener(OnClickListener listener) {
        payButton.setOnClickListener(listener);
    }

    /**
     * Fills letters only while LetterView is empty, so repeated calls keep the first data. The
     * badge shows the full list size while at most four cards are added, e.g. six orders give a
     * count of 6 and four cards.
     */
    public void setData(ArrayList<PaymentOrder> data) {
        if (letterView.getChildCount() <= 0) {
            beatText.setLetterCount(data.size());
            letterView.addLetters(data);
        }
    }

    /**
     * Replaces the letters and plays their entrance again.
     */
    public void refreshLetters(ArrayList<PaymentOrder> data) {
        // Clearing first lets addLetters rebuild the stack from scratch. The card height is
        // reapplied before the entrance so layout and offsets follow the envelope image.
        letterView.removeAllViews();
        beatText.setLetterCount(data.size());
        letterView.addLetters(data);
        letterView.setCardHeight(envelopeImage.getMeasuredHeight());
        letterView.startEntrance();
    }

    private void registerLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener inside the callback makes the opening play once, even
                // though adjustLayoutSizes changes layout params and triggers more layout passes.
                startOpenAnimation();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void initViews() {
        inflate(getContext(), R.layout.envelope, this);
        coverFront = (ImageView) findViewById(R.id.envelope_cover);
        coverFlap = (ImageView) findViewById(R.id.envelope_cover2);
        envelopeImage = (ImageView) findViewById(R.id.envelope);
        container = (RelativeLayout) findViewById(R.id.envelope_container);
        envelopeLayout = (RelativeLayout) findViewById(R.id.envelope_layout);
        letterView = (LetterView) findViewById(R.id.envelope_letter);
        background = findViewById(R.id.envelope_background);
        beatText = (BeatTextView) findViewById(R.id.envelope_beat);
        payButton = (TextView) findViewById(R.id.envelope_pay);
        downDistance = getResources().getDimensionPixelSize(R.dimen.envelope_down_distance);
    }

    @SuppressWarnings({"ConstantConditions"})
    private void adjustLayoutSizes() {
        // Every size here comes from the envelope image's measured height, which is known only
        // after layout. Example: a 200 px image and a 40 px downDistance give envHeight 338 and a
        // container 398 px tall, leaving room for the drop.
        int envHeight = (int) (envelopeImage.getMeasuredHeight() * 1.69f);
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.height = (int) (envHeight + 1.5 * downDistance);
        container.setLayoutParams(params);

        // Adjusts the envelopeLayout's size
        params = (RelativeLayout.LayoutParams) envelopeLayout.getLayoutParams();
        params.height = envHeight;
        envelopeLayout.setLayoutParams(params);

        // Adjusts the letter's size
        params = (RelativeLayout.LayoutParams) letterView.getLayoutParams();
        params.height = envHeight;
        params.width = (envelopeImage.getMeasuredWidth());
        letterView.setLayoutParams(params);

        // Adjusts the background's size
        params = (RelativeLayout.LayoutParams) background.getLayoutParams();
        params.height = (envelopeImage.getMeasuredHeight());
        params.width = envelopeImage.getMeasuredWidth();
        background.setLayoutParams(params);

        // Adjusts the beat text's margin
        params = (RelativeLayout.LayoutParams) beatText.getLayoutParams();
        params.bottomMargin = (int) (envelopeImage.getMeasuredHeight() * 0.38f);
        beatText.setLayoutParams(params);

        // Adjusts the pay button's margin
        params = (RelativeLayout.LayoutParams) payButton.getLayoutParams();
        // Integer division, so a 200 px image gives a 25 px margin; the beat text above gets 76
        // px.
        params.bottomMargin = (envelopeImage.getMeasuredHeight() / 8);
        payButton.setLayoutParams(params);
    }

    private void startOpenAnimation() {
        // Pivots at the top edge make both covers fold around their upper edge. The flap starts at
        // 90 degrees, edge-on, until the second half of the open animation turns it to 180.
        coverFront.setPivotY(0);
        coverFlap.setPivotY(0);
        coverFlap.setRotationX(90);

        adjustLayoutSizes();
        animateEnvelope();
        scheduleAnimations();
    }

    /**
     * Schedules the letter and counter animations.
     */
    private void scheduleAnimations() {
        // Delays count from startOpenAnimation. Cards start at 360 ms, after the front cover
        // finishes folding at 320 ms, then the badge container starts at 400 ms and its number at
        // 480 ms.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                letterView.setCardHeight(envelopeImage.getMeasuredHeight());
                letterView.startEntrance();
            }
        }, 360);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                beatText.animateContainer();
            }
        }, 400);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                beatText.animateNumber();
            }
        }, 480);
    }


    /**
     * Animates the envelope: opens the letter and translates downwards.
     */
    private void animateEnvelope() {
        AnimatorSet showUpAnimatorSet = new AnimatorSet();
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(envelopeLayout, "Alpha", 0.0f, 1.0f)
                .setDuration(100);
        Animator translationYAnimator = ObjectAnimator.ofFloat(
                envelopeLayout,
                "TranslationY",
                envelopeLayout.getTranslationY(),
                envelopeLayout.getTranslationY() + downDistance)
                .setDuration(560);
        ((ObjectAnimator) translationYAnimator).setEvaluator(new OvershootEvaluator());
        showUpAnimatorSet.playSequentially(alphaAnimator, translationYAnimator);
        showUpAnimatorSet.start();

        final AnimatorSet openAnimation = new AnimatorSet();
        openAnimation.playSequentially(ObjectAnimator.ofFloat(coverFront, "rotationX", 0f, 90f).setDuration(240),
                ObjectAnimator.ofFloat(coverFlap, "rotationX", 90f, 180f).setDuration(240));

        // The fold starts 80 ms in, while the 100 ms fade is still running: front cover from 80 to
        // 320 ms, flap from 320 to 560 ms.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                openAnimation.start();
            }
        }, 80);

    }
}
