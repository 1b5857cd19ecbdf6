/*
 * Listener for an update check's start, result or error, and for changes to the group and person
 * notification switches.
 */
package unnamed;

public interface UpdateCallbacks {

    interface UpdateListener {
        void onCheckStart();

        void onUpdateAvailable(AppUpdateInfo updateInfo);

        void onUpdateError(String errorMessage);

        void onGroupNotifyChanged(boolean enabled);

        void onPersonNotifyChanged(boolean enabled);
    }
}
