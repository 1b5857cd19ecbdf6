/*
 * Callback that hands back a list of user search matches.
 */
package unnamed;

import java.util.List;

public interface UserListCallbacks {

    public interface UserListListener {
        void onUsersFound(List<UserSearchResult> users);
    }

}
