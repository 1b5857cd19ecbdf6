/*
 * Stacks up to four letter cards and animates them rising out of the envelope one after another,
 * each pushed further up, smaller and fainter as later cards arrive. addLetters creates invisible
 * cards, and setCardHeight sets the height that drives layout and offsets. startEntrance posts
 * scheduleLetters, which sends one delayed handler message per child; the handler then runs
 * animateLetter for that message's index.
 */
package com.dalsalix.messenger.home.view.envelopeView;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

import unnamed.PaymentOrder;

public class LetterView extends ViewGroup {
    private final float firstRatio = 0.93f;
    private final float layoutRatio = 0.96f;
    private final float stepAlpha = 0.3f;
    private final float stepScale = 0.1f;
    private final float offsetRatio1 = 0.48f;
    private final float offsetRatio2 = 0.635f;
    private final float offsetRatio3 = 0.765f;
    private final float offsetRatio4 = 0.87f;
    private final int stepDelay = 240;

    /**
     * -1 means no card height was set. Layout and animation then take the child's height divided
     * by 1.69, the inverse of EnvelopeView's factor from image height to letter height.
     */
    private int cardHeight = -1;

    /**
     * Each message's what field carries the index of the child to animate.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            animateLetter(msg.what);
            return false;
        }
    });

    public LetterView(Context context) {
        this(context, null);
    }

    public LetterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startEntrance() {
        post(new Runnable() {
            @Override
            public void run() {
                scheduleLetters();
            }
        });
    }

    public void addLetters(ArrayList<PaymentOrder> data) {
        // 最多展示4条数据
        int number = 4;
        int size = data.size();
        // Cards are added in reverse, so the first order ends up as the last child and is drawn on
        // top. Six orders give children holding orders 3, 2, 1 and 0.
        if (size < 4) {
            number = size;
        }
        for (int i = number - 1; i >= 0; i--) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LetterItemView item = new LetterItemView(getContext());
            item.setData(data.get(i));
            item.setVisibility(View.INVISIBLE);
            addView(item, params);
        }
    }

    public void setCardHeight(int height) {
        this.cardHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0), resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int height = child.getMeasuredHeight();
            final int LAYOUT_OFFSET;
            if (cardHeight != -1) {
                LAYOUT_OFFSET = (int) (layoutRatio * cardHeight);
            } else {
                // Example: a child measured 338 px tall with cardHeight 200 gives an offset of
                // 192, so it is laid out from 146 to 338. With cardHeight unset, 338 / 1.69 × 0.96
                // gives the same 192.
                LAYOUT_OFFSET = (int) ((height / 1.69f) * layoutRatio);
            }
            child.layout(0, child.getMeasuredHeight() - LAYOUT_OFFSET
                    , child.getMeasuredWidth()
                    , height);
        }
    }

    /**
     * Animates the letter at the specified index.
     *
     * @param index Index of letter to animate.
     */
    private void animateLetter(int index) {
        View child = getChildAt(index);
        child.setVisibility(View.VISIBLE);
        float cardH;
        if (cardHeight != -1) {
            cardH = cardHeight;
        } else {
            cardH = child.getMeasuredHeight() / 1.69f;
        }

        // With cardH 200 the offsets are 96, 127, 153 and 174 px, the card's rise above its
        // laid-out position after each step.
        final float offset[] = {
                cardH * offsetRatio1,
                cardH * offsetRatio2,
                cardH * offsetRatio3,
                cardH * offsetRatio4
        };
        ArrayList<Animator> animatorList = new ArrayList<Animator>();
        AnimatorSet mainAnimatorSet = new AnimatorSet();

        AnimatorSet tempAnimatorSet = new AnimatorSet();
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(child, "Alpha", 0.0f, 1.0f)
                .setDuration(280);
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(child, "TranslationY", 0, -offset[0])
                .setDuration(280);
        translationAnimator.setInterpolator(new DecelerateInterpolator());
        tempAnimatorSet.playTogether(alphaAnimator, translationAnimator);
        animatorList.add(tempAnimatorSet);

        // A child gets one extra step for each child above it. With four cards, child 0 takes
        // three more steps and ends at alpha 0.1, scale 0.7 and offset 174, while child 3 stays at
        // full alpha and scale at offset 96. With at most four children, as addLetters produces, i
        // stays inside offset.
        for (int i = 1; i < getChildCount() - index; i++) {
            float currentScale = 1 - stepScale * (i - 1);
            float nextScale = 1 - stepScale * i;

            tempAnimatorSet = new AnimatorSet();
            alphaAnimator = ObjectAnimator.ofFloat(child, "Alpha", 1 - stepAlpha * (i - 1), 1 - stepAlpha * i)
                    .setDuration(280);
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(child, "ScaleX", currentScale, nextScale)
                    .setDuration(280);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(child, "ScaleY", currentScale, nextScale)
                    .setDuration(280);
            ObjectAnimator translationAnimator2 = ObjectAnimator.ofFloat(child, "TranslationY", -offset[i - 1], -offset[i])
                    .setDuration(280);
            translationAnimator2.setInterpolator(new DecelerateInterpolator());
            tempAnimatorSet.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator, translationAnimator2);
            animatorList.add(tempAnimatorSet);
        }
        // Steps run back to back at 280 ms each, so child 0's sequence lasts 1120 ms.
        mainAnimatorSet.playSequentially(animatorList);
        mainAnimatorSet.start();
    }

    /**
     * Starts each letter's animation one step after the previous one.
     */
    private void scheduleLetters() {
        final int NUM_LETTERS = getChildCount() - 1;

        for (int i = 0; i <= NUM_LETTERS; i++) {
            // Message i fires i × 240 ms later, less than one 280 ms step, so each new card starts
            // rising while the one below is still moving; child 3 begins at 720 ms.
            handler.sendEmptyMessageDelayed(i, i * stepDelay);
        }
    }

}
