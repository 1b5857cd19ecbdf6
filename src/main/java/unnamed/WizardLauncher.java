package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Launches a wizard and reports its outcome to a listener.
 */
public interface WizardLauncher {
    /**
     * Listener that can be notified when the wizard finishes.
     */
    interface Listener {
        /** Wizard finished. */
        void onFinish();
        /** Wizard was cancelled. */
        void onCancel();
        /** Wizard delivered a result. */
        void onResult(Intent result);
    }

    /** Start wizard. The passed in listener will be notified when the wizard
        finishes. */
    void start(Context context, Listener listener);
}
