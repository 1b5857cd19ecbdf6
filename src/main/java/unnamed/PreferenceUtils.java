/*
 * Keeps one SharedPreferences file, named by SsoConstants.appId, behind a singleton that init must
 * create before getInstance is used. Each put commits synchronously and returns whether the write
 * reached storage. Each get returns the supplied default when the key is absent.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    private Context context;
    private SharedPreferences prefs;


    private static PreferenceUtils instance = null;

    public static void init(Context context) {
        // Only the first call creates the instance; later calls with another context are ignored.
        if (instance == null) {
            instance = new PreferenceUtils(context);
        }
    }

    public static PreferenceUtils getInstance() {
        if (instance == null) {
            // Any access before init fails here, at the first call, rather than later on a null
            // prefs.
            throw new NullPointerException("PreferenceUtils instance is not initialization, please call init() method");
        }
        return instance;
    }

    private PreferenceUtils(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(SsoConstants.appId, Context.MODE_PRIVATE);
    }


    public boolean putFloat(String key, float value) {
        return prefs.edit().putFloat(key, value).commit();
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public boolean putInt(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean putLong(String key, long value) {
        return prefs.edit().putLong(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public boolean putString(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

}
