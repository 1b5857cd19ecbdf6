/*
 * Result of an update check: whether an update exists, whether it is forced, its description and
 * its download url.
 */
package unnamed;

public class AppUpdateInfo {
    public boolean hasUpdate = false;
    public boolean forceUpdate;
    public String detail;
    public String url;

    /**
     * Leaves both flags false and both strings null, which is the result checkAppUpdate returns on
     * failure.
     */
    public AppUpdateInfo() {
    }

    public AppUpdateInfo(String detail, boolean hasUpdate, boolean forceUpdate, String url) {
        this.detail = detail;
        this.hasUpdate = hasUpdate;
        this.forceUpdate = forceUpdate;
        this.url = url;
    }
}
