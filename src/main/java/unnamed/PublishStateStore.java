/*
 * Lazily created singleton that reads the last recorded published group id from the private
 * publish_state preferences of the application context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsalix.messenger.ApplicationC;

public class PublishStateStore {

    private SharedPreferences preferences;
    public static PublishStateStore instance = null;


    /**
     * The first call needs ApplicationC.appContext already set. The preferences are fetched once,
     * together with the instance.
     */
    public static PublishStateStore getInstance() {
        if (instance == null) {
            instance = new PublishStateStore();
            instance.preferences = ApplicationC.appContext.getSharedPreferences("publish_state", Context.MODE_PRIVATE);
        }
        return instance;
    }

    public String getLastPublishGroupId() {
        // Returns null when no id has been stored under this key.
        return preferences.getString("last_publish_playergroup", null);
    }
}
