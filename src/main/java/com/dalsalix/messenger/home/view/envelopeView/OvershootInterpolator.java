/*
 * Interpolator that ends at 1 after rising past it; a larger constructor argument gives a larger
 * overshoot.
 */
package com.dalsalix.messenger.home.view.envelopeView;

import android.view.animation.Interpolator;

public class OvershootInterpolator implements Interpolator {
    private float overshoot;
    
    public OvershootInterpolator(float overshoot) {
        this.overshoot = overshoot;
    }

    @Override
    public float getInterpolation(float input) {
        float t = (float) (input - 1.0);
        // Example with 2.2: input 0.8 gives about 1.062.
        return (float) (t * t * ((overshoot + 1) * t + overshoot) + 1.0);
    }
}
