/*
 * Wraps a delegate transition set chosen by platform level and forwards every capture and animator
 * call to it. The setters cast that delegate to TransitionSetDelegate and return this for
 * chaining.
 */
package unnamed;

import android.animation.Animator;
import android.os.Build;
import android.view.ViewGroup;

public class CompatTransition extends Transition {

    public CompatTransition() {
        super(true);
        // Below KitKat the legacy delegate is used; KitKat and later get the KitKat delegate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            impl = new LegacyTransitionSetDelegate(this);
        } else {
            impl = new KitKatTransitionSetDelegate(this);
        }
    }

    public CompatTransition setDuration(int duration) {
        ((TransitionSetDelegate)impl).setDuration(duration);
        return this;
    }

    /**
     * Adds base's delegate to this set; no duration is changed.
     */
    public CompatTransition setDuration(Transition base) {
        ((TransitionSetDelegate)impl).addTransition(base.impl);
        return this;
    }

    @Override
    public void captureStartValues(TransitionScene scene) {
        impl.captureStartValues(scene);
    }

    @Override
    public void captureEndValues(TransitionScene scene) {
        impl.captureEndValues(scene);
    }

    @Override
    public Animator createAnimator(ViewGroup root, TransitionScene from, TransitionScene to) {
        return impl.createAnimator(root, from, to);
    }
}
