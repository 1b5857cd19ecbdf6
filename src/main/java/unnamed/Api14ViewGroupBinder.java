/*
 * Starts a delayed transition on sceneRoot by unwrapping the framework transition inside a
 * TransitionDelegate; a null trans is passed on as null, and any other TransitionBase type fails
 * the cast.
 */
package unnamed;

import android.annotation.TargetApi;
import android.view.ViewGroup;

@TargetApi(14)
class Api14ViewGroupBinder extends ViewGroupImpl
{
    @Override
    public void apply(ViewGroup sceneRoot, TransitionBase trans)
    {
        TransitionManagerCompat.beginDelayedTransition(sceneRoot,
            (trans == null) ? null : ((TransitionDelegate)trans).transition);
    }
}
