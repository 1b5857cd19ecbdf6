package unnamed;

/**
 * The servers of one environment (develop, prerelease, release); EnvManager picks one.
 */
public abstract class EnvConfig {

    /** Host of the IM socket server. */
    public abstract String getProxyHost();

    public abstract String getUpgradeUrl();

    /** Base of the web pages (register, third-party register); ends in "?". */
    public abstract String getWebUrl();

    public abstract String getPayUrl();

    public abstract String getMsgWriteTokenUrl();

    public abstract String getIqBaseUrl();

    public abstract String getSsoBaseUrl();

    public abstract String getQiniuTokenUrl();

    /** The news feed's pull address; ends in "?". */
    public String getFeedUrl() {
        // Every environment uses this same address unless a subclass overrides it.
        return "https://feed.messenger.example/feed/pull?";
    }
}
