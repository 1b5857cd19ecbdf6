/*
 * Abstract transition that picks an implementation by platform version and forwards scene show,
 * hide, visibility and animator creation to it. The visibility and animator methods cast impl to
 * SceneTransitionImpl, so whatever object is assigned must implement that type.
 */
package unnamed;

import android.animation.Animator;
import android.os.Build;
import android.view.ViewGroup;

public abstract class VersionAwareTransition extends Transition implements SceneTransition {

    /**
     * Passes true to the superclass whatever skipImpl is. When skipImpl is true, impl is not
     * assigned here, so a subclass must set it before any forwarding method runs. Otherwise API 19
     * (KitKat) and above get KitKatTransitionImpl, older versions get LegacyTransitionImpl, and
     * init(this) binds the chosen one to this transition.
     */
    VersionAwareTransition(boolean skipImpl) {
        super(true);

        if (!skipImpl) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                impl = new KitKatTransitionImpl();
            } else {
                impl = new LegacyTransitionImpl();
            }
            impl.init(this);
        }
    }

    @Override
    public void hide(TransitionScene scene) {
        impl.hide(scene);
    }

    @Override
    public void show(TransitionScene scene) {
        impl.show(scene);
    }

    @Override
    public boolean isVisible(TransitionScene scene) {
        return ((SceneTransitionImpl) impl).isVisible(scene);
    }

    @Override
    public Animator createShowAnimator(ViewGroup sceneRoot, TransitionScene startScene, int startVisibility, TransitionScene endScene, int endVisibility) {
        return ((SceneTransitionImpl) impl).createShowAnimator(sceneRoot, startScene, startVisibility, endScene, endVisibility);
    }

    @Override
    public Animator createHideAnimator(ViewGroup sceneRoot, TransitionScene startScene, int startVisibility, TransitionScene endScene, int endVisibility) {
        return ((SceneTransitionImpl) impl).createHideAnimator(sceneRoot, startScene, startVisibility, endScene, endVisibility);
    }
}
