package unnamed;

import android.content.SharedPreferences;

public class PublishStateStore {

    private SharedPreferences preferences;
    /**
     * Nothing here assigns the instance, so getInstance returns null until it is set from outside.
     */
    public static PublishStateStore instance = null;


    public static PublishStateStore getInstance() {
        return instance;
    }

    public String getLastPublishGroupId() {
        // Returns null when no group id has been stored.
        return preferences.getString("last_publish_playergroup", null);
    }
}
