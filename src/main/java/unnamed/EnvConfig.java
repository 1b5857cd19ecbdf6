package unnamed;

/**
<<<<<<< HEAD
 * Base URLs and the IM proxy host of one environment; EnvManager picks the subclass.
 */
public abstract class EnvConfig {

	public abstract String getProxyHost();

	public abstract String getUpgradeUrl();

	public abstract String getWebUrl();

	public abstract String getPayUrl();

	public abstract String getMsgWriteTokenUrl();

	public abstract String getIqBaseUrl();

	public abstract String getSsoBaseUrl();

	public abstract String getQiniuTokenUrl();

	// The web pages (register, forgot password) are served under the web URL.
	public String getBaseUrl() {
		return getWebUrl();
	}

	public String getRegisterUrl() {
		return getWebUrl();
	}

	// Upload tokens come from the Qiniu token server.
	public String getUploadUrl() {
		return getQiniuTokenUrl();
	}

	public String getUploadTokenUrl() {
		return getQiniuTokenUrl();
	}
=======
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
>>>>>>> stubsrv
}
