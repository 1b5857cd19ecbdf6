/*
 * Runs ViewGroupImpl transitions through the platform TransitionManager by unwrapping
 * AnimTransitionBridge.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.TransitionManager;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.KITKAT)
class ModernViewGroupImpl extends ViewGroupImpl {
    @Override
    public void beginTransition(ViewGroup sceneRoot, TransitionBase transition) {
        // A null transition stays null, which makes the platform fall back to its default
        // transition.
        TransitionManager.beginDelayedTransition(sceneRoot, (transition == null) ? null : ((AnimTransitionBridge)transition).transition);
    }
}
