package unnamed;

public class AppUpdateInfo {
    /**
     * False unless the server reports status 1 or 2.
     */
    public boolean hasUpdate = false;
    public boolean forceUpdate;
    public String detail;
    public String url;
}
