/*
 * Supplies the develop environment's endpoints and proxy host. EnvManager picks it when buildType
 * is develop, null or any unrecognised value, and also sets debug mode on. Its IQ and SSO bases
 * end with a slash, so ApiUrls appends paths directly.
 */
package unnamed;

public class DevelopConfig extends EnvConfig {

	@Override
	public String getProxyHost() {
		return "203.0.113.10";
	}

	@Override
	public String getUpgradeUrl() {
		// The URL ends in "token=", and RpcSessionStore appends the user xsid to it when fetching
		// an RPC token.
		return "https://qd-sso.chatapp.example/bj/service/upgrade?forceUpdate=true&token=";
	}

	@Override
	public String getWebUrl() {
		return "https://192.168.50.142/edu/html/index.html?";
	}
	
	@Override
	public String getPayUrl() {
		return "https://pay.chatapp.example/edu/html/index.html?";
	}

	@Override
	public String getMsgWriteTokenUrl() {
		// PacketTokenHelper appends the peer's bare name, then "&token=" and the user token, to
		// this prefix.
		return "https://qd-sso.chatapp.example/bj/service/msgWriteToken?other=";
	}

	@Override
	public String getIqBaseUrl() {
		return "https://pre-iq-test.chatapp.example/";
	}
	
	@Override
	public String getSsoBaseUrl() {
		return "https://qd-sso.chatapp.example/";
	}

	@Override
	public String getQiniuTokenUrl() {
		return "https://qd-sso.chatapp.example/qiniu/qnToken?";
	}
	
}
