/*
 * Adapts TransitionBase calls to a TransitionImpl chosen in captureValuesFor. A base object that
 * is passed in is cast and used; otherwise a BaseTransitionImpl wraps the given TransitionValues
 * and forwards the start, end and animator calls to it. captureValuesFor must run first, because
 * every other method here dereferences impl. The duration and interpolator setters return this, so
 * calls can be chained.
 */
package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.view.ViewGroup;

@TargetApi(14)
class TransitionDelegate extends TransitionBase {
    TransitionImpl impl;
    TransitionValues values;

    @Override
    public void captureValuesFor(TransitionValues values, Object base) {
        this.values = values;

        if (base == null) {
            this.impl = new BaseTransitionImpl(values);
        } else {
            // The base object must be a TransitionImpl; anything else throws ClassCastException
            // here.
            this.impl = (TransitionImpl) base;
        }
    }

    @Override
    public void captureStartValues(TransitionScene s) {
        this.impl.onTransitionStart(s);
    }

    @Override
    public void captureEndValues(TransitionScene e) {
        this.impl.onTransitionEnd(e);
    }

    @Override
    public Animator createAnimator(ViewGroup viewGroup, TransitionScene start, TransitionScene end) {
        return this.impl.createAnimator(viewGroup, start, end);
    }

    @Override
    public TransitionBase setDuration(long duration) {
        this.impl.setDuration(duration);
        return this;
    }

    @Override
    public TransitionBase setInterpolator(TimeInterpolator value) {
        this.impl.setInterpolator(value);
        return this;
    }

    @Override
    public String toString() {
        return impl.toString();
    }

    /**
     * Sends the start, end and animator callbacks to the TransitionValues it was built with;
     * duration and interpolator settings stay with the inherited TransitionImpl behaviour.
     */
    private static class BaseTransitionImpl extends TransitionImpl {
        private TransitionValues values;

        public BaseTransitionImpl(TransitionValues values) {
            super();
            this.values = values;
        }

        @Override
        public void onTransitionStart(TransitionScene startValues) {
            this.values.onTransitionStart(startValues);
        }

        @Override
        public void onTransitionEnd(TransitionScene endValues) {
            this.values.onTransitionEnd(endValues);
        }

        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionScene startValues, TransitionScene endValues) {
            return this.values.createAnimator(sceneRoot, startValues, endValues);
        }
    }
}
