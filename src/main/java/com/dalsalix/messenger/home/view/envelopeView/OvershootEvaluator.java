package com.dalsalix.messenger.home.view.envelopeView;

import android.animation.TypeEvaluator;

/**
 * Overshoot curve with a tension of 3, scaled by the end value; the start value is not used.
 */
public class OvershootEvaluator implements TypeEvaluator {
    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolate(fraction, (Float) startValue, (Float) endValue);
    }

    public Float interpolate(float fraction, Float start, Float end) {
        float t = fraction - 1.0f;
        // With t = fraction - 1 the value is 0 at fraction 0 and equals end at fraction 1,
        // overshooting in between. At 0.8 it reaches 1.088 × end.
        return (float) (t * t * ((3.0f + 1) * t + 3.0f) + 1.0) * end;
    }
}
