/*
 * Supplies the release endpoints; EnvManager picks it for buildType release and turns debug mode
 * off. ApiUrls reads its IQ and SSO bases, which end with a slash. RpcSessionStore and
 * PacketTokenHelper append credentials to its open-ended upgrade and write-token URLs.
 */
package unnamed;

public class ReleaseConfig extends EnvConfig {

	@Override
	public String getProxyHost() {
		return "proxy-bj-01.chatapp.example";
	}

	@Override
	public String getUpgradeUrl() {
		return "https://portal.chatapp.example/service/upgrade?forceUpdate=true&token=";
	}

	@Override
	public String getWebUrl() {
		return "https://web.chatapp.example/edu-bj/html/index.html?";
	}
	
	@Override
	public String getPayUrl() {
		return "https://pay.chatapp.example/edu/html/index.html?";
	}

	@Override
	public String getMsgWriteTokenUrl() {
		return "https://portal.chatapp.example/service/msgWriteToken?other=";
	}

	@Override
	public String getIqBaseUrl() {
		return "https://iq-api.chatapp.example/";
	}
	
	@Override
	public String getSsoBaseUrl() {
		return "https://bj-sso.chatapp.example/";
	}

	@Override
	public String getQiniuTokenUrl() {
		return "https://token-server.chatapp.example/qnToken?";
	}
	
}
