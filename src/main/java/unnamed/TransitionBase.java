/*
 * An abstract transition contract. Subclasses capture start and end scene values, build an
 * Animator between them, and provide fluent duration and interpolator setters.
 */
package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.ViewGroup;

abstract class TransitionBase {
    public abstract Animator createAnimator(ViewGroup sceneRoot, TransitionScene startValues,
                                            TransitionScene endValues);
    public abstract TransitionBase setDuration(long duration);

    public abstract void captureValuesFor(TransitionValues transitionValues,Object object);

    public void captureValues(TransitionValues transitionValues) {
        // The single-argument form passes null as the object to captureValuesFor.
        captureValuesFor(transitionValues, null);
    }

    public abstract void captureEndValues(TransitionScene transitionValues);

    public abstract void captureStartValues(TransitionScene transitionValues);

    public abstract TransitionBase setInterpolator(TimeInterpolator interpolator);
}
