/*
 * Listener for delivering a full group list and, later, groups that changed.
 */
package unnamed;

import java.util.List;

public interface ListCallbacks {

    interface ListListener {
        void onListLoaded(List<GroupItem> groups);

        void onListUpdated(List<GroupItem> updatedGroups);
    }
}
