/*
 * Plays a Transition on a laid-out ViewGroup at its next pre-draw, after ending whatever
 * transitions were running there. beginDelayedTransition marks the scene as pending, copies the
 * transition, ends the earlier ones and registers a PendingTransitionListener. At pre-draw the
 * listener records the copy in a per-thread map of running transitions, plays it and resumes the
 * transitions that were already running. If the view detaches first, the pending mark is dropped
 * and the copy is reset.
 */
package unnamed;

import android.annotation.TargetApi;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@TargetApi(14)
class TransitionManagerCompat {

    private static final String[] EMPTY_ARRAY = new String[0];
    private static String TAG = "TransitionManager";

    private static Transition defaultTransition = new DefaultTransition();

    /**
     * Per thread: the map is created when this thread has none or when the weakly held map has
     * been collected. A fresh map no longer lists transitions that were still running.
     */
    static ArrayMap<ViewGroup, ArrayList<Transition>> getRunningTransitions() {
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> runningTransitions =
                TransitionManagerCompat.runningTransitions.get();
        if (runningTransitions == null || runningTransitions.get() == null) {
            ArrayMap<ViewGroup, ArrayList<Transition>> transitions =
                    new ArrayMap<>();
            runningTransitions = new WeakReference<>(transitions);
            TransitionManagerCompat.runningTransitions.set(runningTransitions);
        }
        return runningTransitions.get();
    }

    /**
     * One listener object handles both attach state and pre-draw, so whichever fires first removes
     * both registrations.
     */
    private static void addTransitionListeners(ViewGroup view, Transition transition) {
        if (transition == null || view == null) {
            return;
        }
        PendingTransitionListener listener = new PendingTransitionListener(transition, view);
        view.addOnAttachStateChangeListener(listener);
        view.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    /**
     * Ends every transition recorded for the scene, then calls playOn with true on the new
     * transition, whereas onPreDraw later calls it with false. Finally it ends the scene's
     * TransitionStore if one exists.
     */
    private static void endTransitions(ViewGroup view, Transition transition) {
        ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions = getRunningTransitions();
        ArrayList<Transition> oldTransitions = runningTransitions.get(view);
        if (oldTransitions != null && oldTransitions.size() > 0) {
            for (Transition oldTransition : oldTransitions) {
                oldTransition.end(view);
            }
        }
        if (transition != null) {
            transition.playOn(view, true);
        }
        TransitionStore store = TransitionStore.get(view);
        if (store != null) {
            store.end();
        }
    }

    /**
     * Scenes waiting for their pre-draw. A scene listed here ignores further
     * beginDelayedTransition calls until its listener removes it.
     */
    static ArrayList<ViewGroup> pendingGroups = new ArrayList<>();

    public static void beginDelayedTransition(ViewGroup scene, Transition transition) {
        // Skipped when the scene has not been laid out yet or already has a pending transition; in
        // both cases the given transition is dropped.
        if (!pendingGroups.contains(scene) && ViewCompat.isLaidOut(scene)) {
            pendingGroups.add(scene);
            if (transition == null) {
                transition = defaultTransition;
            }
            transition = transition.copy();

            endTransitions(scene, transition);
            TransitionStore.set(scene, null);

            addTransitionListeners(scene, transition);
        }
    }

    static private ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>
            runningTransitions = new ThreadLocal<>();

    /**
     * One-shot bridge from the pending state to the running state; whichever callback fires first
     * unregisters it.
     */
    private static class PendingTransitionListener
            implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

        Transition transition;
        ViewGroup sceneRoot;

        PendingTransitionListener(Transition transition, ViewGroup scene) {
            this.transition = transition;
            this.sceneRoot = scene;
        }

        private void removeListeners() {
            sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            sceneRoot.removeOnAttachStateChangeListener(this);
        }

        @Override
        public void onViewAttachedToWindow(View view) {}

        /**
         * If the scene leaves the window before drawing, the pending transition never plays. The
         * pending mark is cleared, transitions already running on the scene are resumed, and the
         * copy is reset.
         */
        @Override
        public void onViewDetachedFromWindow(View view) {
            removeListeners();
            pendingGroups.remove(sceneRoot);
            ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions =
                    getRunningTransitions();
            ArrayList<Transition> currentTransitions = runningTransitions.get(sceneRoot);
            if (currentTransitions != null && currentTransitions.size() > 0) {
                for (Transition mCurrentTransition : currentTransitions) {
                    mCurrentTransition.resume(sceneRoot);
                }
            }
            transition.reset(true);
        }

        @Override
        public boolean onPreDraw() {
            removeListeners();
            pendingGroups.remove(sceneRoot);
            final ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions =
                    getRunningTransitions();
            ArrayList<Transition> currentTransitions = runningTransitions.get(sceneRoot);
            ArrayList<Transition> previousRunningTransitions = null;
            if (currentTransitions == null) {
                currentTransitions = new ArrayList<>();
                runningTransitions.put(sceneRoot, currentTransitions);
            } else if (currentTransitions.size() > 0) {
                previousRunningTransitions = new ArrayList<>(currentTransitions);
            }
            currentTransitions.add(transition);
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionEnd(Transition tran) {
                    ArrayList<Transition> currentTransitions = runningTransitions.get(sceneRoot);
                    currentTransitions.remove(tran);
                }
            });
            transition.playOn(sceneRoot, false);
            if (previousRunningTransitions != null) {
                for (Transition previousTran : previousRunningTransitions) {
                    previousTran.resume(sceneRoot);
                }
            }
            // play runs only after the older transitions have been resumed.
            transition.play(sceneRoot);

            return true;
        }
    }
}
