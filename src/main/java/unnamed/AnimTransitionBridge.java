/*
 * Bridges the program's own transition abstraction (TransitionBase, TransitionScene,
 * TransitionHost) to the framework android.transition.Transition. captureValuesFor picks the
 * delegate: a supplied Transition, or a TransitionAdapter that sends framework callbacks back to
 * the host. The capture and createAnimator overrides copy a TransitionScene into a new
 * TransitionValues, call the delegate, then copy the results back. The adapter goes the other way,
 * turning TransitionValues into TransitionScene for the host. captureValuesFor must run before any
 * other instance method, because each of them dereferences transition.
 */
package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.ViewGroup;

/**
 * 过渡代理
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class AnimTransitionBridge extends TransitionBase {
    /**
     * Delegate set only by captureValuesFor; it stays null until then.
     */
    Transition transition;
    TransitionHost host;


    /**
     * Copies the view reference and merges the map entries by putAll, so keys already in target
     * are overwritten and others are kept. A null source leaves target untouched, but a null
     * target throws.
     */
    static void copyToHolder(TransitionValues source, TransitionScene target) {
        if (source != null) {
            target.view = source.view;
            if (source.values.size() > 0) {
                target.values.putAll(source.values);
            }
        }
    }

    static void copyFromHolder(TransitionScene source, TransitionValues dest) {
        if (source != null) {
            dest.view = source.view;
            if (source.values.size() > 0) {
                dest.values.putAll(source.values);
            }
        }
    }

    /**
     * Round trip for the adapter: framework values go into a fresh scene, the host fills it, and
     * the merged entries are written back into the same TransitionValues the framework passed in.
     */
    static void applyStart(TransitionHost canvas, TransitionValues source) {
        TransitionScene holder = new TransitionScene();
        copyToHolder(source, holder);
        canvas.captureStartValues(holder);
        copyFromHolder(holder, source);
    }

    static void applyEnd(TransitionHost canvas, TransitionValues source) {
        TransitionScene holder = new TransitionScene();
        copyToHolder(source, holder);
        canvas.captureEndValues(holder);
        copyFromHolder(holder, source);
    }

    /**
     * Returns null for null, so a missing start or end side stays distinguishable from an empty
     * one.
     */
    static TransitionScene toHolder(TransitionValues source) {
        if (source == null) {
            return null;
        } else {
            TransitionScene holder = new TransitionScene();
            copyToHolder(source, holder);
            return holder;
        }
    }

    static TransitionValues toTransitionValues(TransitionScene source) {
        if (source == null) {
            return null;
        } else {
            TransitionValues transitionValues = new TransitionValues();
            copyFromHolder(source, transitionValues);
            return transitionValues;
        }
    }

    /**
     * A null target makes the host itself the transition, through the adapter; any other object
     * must be a Transition or the cast throws ClassCastException.
     */
    @Override
    public void captureValuesFor(TransitionHost canvas, Object target) {
        this.host = canvas;
        if (target == null) {
            transition = new TransitionAdapter(canvas);
        } else {
            transition = (Transition) target;
        }

    }

    /**
     * The delegate sees a copy seeded from holder, and whatever it adds is merged back into holder
     * afterwards.
     */
    @Override
    public void captureStartValues(TransitionScene holder) {
        TransitionValues values = new TransitionValues();
        copyFromHolder(holder, values);
        transition.captureStartValues(values);
        copyToHolder(values, holder);
    }

    @Override
    public void captureEndValues(TransitionScene holder) {
        TransitionValues values = new TransitionValues();
        copyFromHolder(holder, values);
        transition.captureEndValues(values);
        copyToHolder(values, holder);
    }

    /**
     * Null sides are passed on as null rather than as empty values, which keeps appearing and
     * disappearing views apparent to the delegate.
     */
    @Override
    public Animator createAnimator(ViewGroup holder, TransitionScene start, TransitionScene end) {
        TransitionValues vStart;
        TransitionValues vEnd;
        if (start != null) {
            vStart = new TransitionValues();
            copyFromHolder(start, vStart);
        } else {
            vStart = null;
        }
        if (end != null) {
            vEnd = new TransitionValues();
            copyFromHolder(end, vEnd);
        } else {
            vEnd = null;
        }
        return transition.createAnimator(holder, vStart, vEnd);
    }

    /**
     * Forwards to the delegate and returns this, so calls can be chained.
     */
    @Override
    public TransitionBase setDuration(long level) {
        transition.setDuration(level);
        return this;
    }

    @Override
    public TransitionBase setInterpolator(TimeInterpolator interpolator) {
        transition.setInterpolator(interpolator);
        return this;
    }

    @Override
    public String toString() {
        return transition.toString();
    }

    /**
     * 适配器
     */
    private static class TransitionAdapter extends Transition {
        /**
         * Host that receives every capture and createAnimator call the framework makes on this
         * adapter.
         */
        private TransitionHost host;

        public TransitionAdapter(TransitionHost host) {
            this.host = host;
        }

        @Override
        public void captureStartValues(TransitionValues transitionValues) {
            applyStart(host, transitionValues);
        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {
            applyEnd(host, transitionValues);
        }

        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            // Converts both sides with toHolder, so a null side reaches the host as null.
            return host.createAnimator(sceneRoot, toHolder(startValues), toHolder(endValues));
        }

    }
}
