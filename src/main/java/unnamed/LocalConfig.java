package unnamed;

/**
 * Endpoints selected when buildType equals "local": every base and the IM proxy are on this
 * machine, where the servers of stubs/ answer (HTTP on HTTP_PORT, the socket on 5252).
 */
public class LocalConfig extends EnvConfig {

	public static final String HOST = "127.0.0.1";

	public static final int HTTP_PORT = 5280;

	public static final String BASE_URL = "http://" + HOST + ":" + HTTP_PORT;

	@Override
	public String getProxyHost() {
		return HOST;
	}

	@Override
	public String getUpgradeUrl() {
		// Urls ending in "=", "?" or "/" expect the caller to append the value or path directly.
		return BASE_URL + "/service/upgrade?forceUpdate=true&token=";
	}

	@Override
	public String getWebUrl() {
		return BASE_URL + "/edu-bj/html/index.html?";
	}

	@Override
	public String getPayUrl() {
		return BASE_URL + "/edu/html/index.html?";
	}

	@Override
	public String getMsgWriteTokenUrl() {
		return BASE_URL + "/service/msgWriteToken?other=";
	}

	@Override
	public String getIqBaseUrl() {
		return BASE_URL + "/";
	}

	@Override
	public String getSsoBaseUrl() {
		return BASE_URL + "/";
	}

	@Override
	public String getQiniuTokenUrl() {
		return BASE_URL + "/qnToken?";
	}

	@Override
	public String getFeedUrl() {
		return BASE_URL + "/feed/pull?";
	}

}
