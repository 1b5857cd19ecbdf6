/*
 * Static global holder for the latest update check result, filled by checkAppUpdate.
 */
package unnamed;

public class UpdateInfo {
    public static String detail = null;
    public static boolean hasUpdate = false;
    public static boolean forceUpdate = false;
    public static String url = null;
}
