// Starts and stops the stand-in servers of stubs/ on 127.0.0.1, on the ports that unnamed.LocalConfig (buildType "local") points the app at.
package stubserver;

import java.io.File;
import java.io.IOException;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import unnamed.LocalConfig;

public class StubServers {

	public static final int HTTP_PORT = LocalConfig.HTTP_PORT;

	/** The port of ApiUrls' "tcp://<proxy host>:5252". */
	public static final int SOCKET_PORT = 5252;

	public static final File ACCOUNTS = new File("stubs/accounts.txt");

	private static StubServers running;

	public final StubState state;

	public final int httpPort;

	public final int socketPort;

	private final HttpStubServer http;

	private final ImStubServer im;

	private StubServers(StubState state) throws IOException {
		this.state = state;
		http = new HttpStubServer(state, HTTP_PORT);
		try {
			im = new ImStubServer(state, SOCKET_PORT);
		} catch (IOException e) {
			http.stop();
			throw e;
		}
		state.kickListener = im::kick;
		httpPort = http.getPort();
		socketPort = im.getPort();
	}

	/** Starts the servers with the accounts of stubs/accounts.txt, or returns those running. */
	public static synchronized StubServers start() throws IOException {
		if (running == null) {
			running = new StubServers(new StubState(ACCOUNTS));
		}
		return running;
	}

	/** A message from one user to another as their client would send it: stored, and pushed to the recipient. */
	public PIMEMessage.Packet deliver(String fromJid, String toJid, PIMEMessage.Packet packet) {
		return im.deliver(state.account(fromJid), state.account(toJid), packet);
	}

	/** Drops the clients' sockets; the servers and their state stay. */
	public void dropConnections() {
		im.dropConnections();
	}

	/** Stops the servers; their state (sessions, tokens) goes with them. */
	public static synchronized void stop() {
		if (running != null) {
			running.http.stop();
			running.im.stop();
			running = null;
		}
	}
}
