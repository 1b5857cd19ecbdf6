package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * The Weex pages' code in the app's files: the bundle the APK ships (assets/<assetsPath>/weex.zip)
 * and the newer ones the bundle server's config names. WeexCacheManager's keys hold the current
 * code's directory and version.
 */
public class WeexBundleUtils {

    private static String assetsPath = "assets";

    /**
     * The bundle server's config: version, and the zips of the whole bundle (full) and of the
     * files changed since the version 0.1 before it (patch).
     */
    public static class WeexConfigBean {
        public String version;
        public String fullUrl;
        public String patchUrl;
    }

    public static boolean isInitialized() {
        // Initialized once a version string is stored, which setCurrent does.
        return !TextUtils.isEmpty(PreferenceUtils.getInstance().getString(WeexCacheManager.INSTANCE.getWeexVersionKey(), null));
    }

    public static void setAssetsPath(String path) {
        assetsPath = path;
    }

    /**
     * Unpacks the shipped bundle as version 0 and makes it the current code. Returns the directory
     * of the code it replaces, or null when there was none or nothing could be unpacked.
     */
    public static String unzipOriginalBundle(Context context) {
        // Version 0 always unpacks into weex/0, over any earlier unpack there.
        File dir = new File(context.getFilesDir(), "weex/0");
        try {
            if (!ZipUtils.unzip(context.getAssets().open(assetsPath + "/weex.zip"), dir)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        String previous = PreferenceUtils.getInstance().getString(WeexCacheManager.INSTANCE.getWeexCodePathKey(), null);
        // Reached only after a successful unzip, so a failed unpack leaves the current code and
        // version as they were.
        setCurrent(dir.getPath(), "0");
        // Gives the caller the previous directory, unless it is the one just written.
        return previous == null || previous.equals(dir.getPath()) ? null : previous;
    }

    /**
     * Null when the text is not the config's JSON or has no version.
     */
    public static WeexConfigBean parseConfig(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            WeexConfigBean bean = new WeexConfigBean();
            // getString throws when there is no version, which yields null; absent full or patch
            // become empty strings.
            bean.version = obj.getString("version");
            bean.fullUrl = obj.optString("full");
            bean.patchUrl = obj.optString("patch");
            return bean;
        } catch (Exception e) {
            return null;
        }
    }

    public static float getLocalVersion() {
        // Versions compare as floats, so "1.10" reads as 1.1; a stored value that isn't a number
        // throws NumberFormatException.
        return Float.parseFloat(PreferenceUtils.getInstance().getString(WeexCacheManager.INSTANCE.getWeexVersionKey(), "0"));
    }

    /**
     * Unpacks the whole new bundle into its own directory and switches to it.
     */
    public static void updateFull(Context context, WeexConfigBean config) {
        // Each full version gets its own directory, for example weex/1.2.
        File dir = new File(context.getFilesDir(), "weex/" + config.version);
        if (unzipFrom(config.fullUrl, dir)) {
            setCurrent(dir.getPath(), config.version);
        }
    }

    /**
     * Unpacks the changed files over the current code.
     */
    public static void updatePatch(Context context, WeexConfigBean config) {
        // Files land in the current code directory; the version changes only if the unzip reports
        // success.
        if (unzipFrom(config.patchUrl, new File(WeexCacheManager.INSTANCE.getWeexPath()))) {
            setCurrent(WeexCacheManager.INSTANCE.getWeexPath(), config.version);
        }
    }

    private static boolean unzipFrom(String url, File dir) {
        // An empty url or a failed download counts as failure, and the preferences stay untouched.
        byte[] zip = TextUtils.isEmpty(url) ? null : HttpUtils.getBytes(url);
        return zip != null && ZipUtils.unzip(new ByteArrayInputStream(zip), dir);
    }

    private static void setCurrent(String path, String version) {
        PreferenceUtils.getInstance().putString(WeexCacheManager.INSTANCE.getWeexCodePathKey(), path);
        PreferenceUtils.getInstance().putString(WeexCacheManager.INSTANCE.getWeexVersionKey(), version);
    }
}
