/*
 * Spreads calls over a small pool of PingRpcClient instances owned by this endpoint and kept out
 * of the shared ClientSettings map. getOrCreateConnection picks a client that is not idle and is
 * alive, starting from a rotating index, and grows the pool up to maxPoolSize. A background thread
 * closes and removes clients that have sent nothing for keepAliveSeconds. Both work under the
 * endpoint's lock. close ends the pool, and the thread stops at its next wake-up.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortRpcEndpoint extends Endpoint {

	private static Logger logger = LoggerFactory.getLogger(ShortRpcEndpoint.class);

	protected ArrayList<PingRpcClient> connections;

	private int keepAliveSeconds;

	private int maxPoolSize;

	private int roundRobinIndex;

	private Random random;

	private boolean closed;

	public ShortRpcEndpoint(String endPoint, int maxPoolSize, int keepAliveSeconds) throws RpcException2 {

		super(endPoint);

		this.keepAliveSeconds = ClientSettings.getInstance().getShortKeepAlive();

		this.maxPoolSize = ClientSettings.getInstance().getShortMaxPoolSize();

		connections = new ArrayList<PingRpcClient>();

		this.roundRobinIndex = 0;

		random = new Random();

		closed = false;

		// The arguments replace the values just read from the settings, so the caller's pool size
		// and keep-alive are the ones kept.
		this.maxPoolSize = maxPoolSize;

		this.keepAliveSeconds = keepAliveSeconds;

		startRecycleThread();

	}

	@Override
	protected PingRpcClient getOrCreateConnection() {
		synchronized (this) {

			PingRpcClient conn;


			if (connections.size() != 0) {
				int temp = 0;
				this.roundRobinIndex++;
				// Past the end, the index jumps to a random slot: with three clients, a draw of -7
				// gives -7 % 3 = -1, negated to 1.
				if (this.roundRobinIndex >= connections.size()) {
					temp = random.nextInt();
					temp = temp % connections.size();
					if (temp < 0) {

						temp = 0 - temp;

					}
					this.roundRobinIndex = temp;

				}


				// Scans from the index to the end, then from the start up to the index, taking the
				// first client that is not idle and is alive.
				for (int i = this.roundRobinIndex; i < connections.size(); i++) {
					conn = connections.get(i);
					connection = conn;
					if (!conn.isIdle()) {
						if (conn.isAlive()) {
							return connection;
						}
					} else {
						continue;
					}
				}

				for (int i = 0; i < this.roundRobinIndex; i++) {
					conn = connections.get(i);
					connection = conn;
					if (!conn.isIdle()) {
						if (conn.isAlive()) {
							return connection;
						}
					} else {
						continue;
					}
				}

				if (connections.size() < maxPoolSize) {

					conn = new PingRpcClient(this.address, this.protocol, ClientSettings.getInstance().getDefaultTimeout());

					connections.add(conn);

					connection = conn;

					return connection;

				} else {

					logger.info("currently connection pool size:" + connections.size());

				}

			} else {

				conn = new PingRpcClient(this.address, this.protocol, ClientSettings.getInstance().getDefaultTimeout());

				connections.add(conn);

				connection = conn;

				return connection;

			}
			// With the pool full and no match, this is the last client scanned, whatever its
			// state.
			return connection;
		}// end of synchronized

	}

	@Override
	public void close() {
		synchronized (this) {

			if (!closed) {

				for (PingRpcClient client : connections) {
					client.close();
				}



				closed = true;

			}

		}
	}

	private void startRecycleThread() {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<PingRpcClient> needRecycle = new ArrayList<PingRpcClient>();
				while (true) {

					logger.debug("start recycle");

					// Checked only once per cycle, so the thread can sleep up to keepAliveSeconds
					// after close before it ends.
					if (closed) {
						return;
					}

					try {
						logger.debug("start recycle sleep seconds:{}", keepAliveSeconds);
						Thread.sleep(keepAliveSeconds * 1000);

						// The list is iterated under the endpoint lock so it cannot change under
						// getOrCreateConnection.
						synchronized (ShortRpcEndpoint.this) {
						for (PingRpcClient client : connections) {
							long now = TimeSync.getInstance().getSyncedTime() / 1000;

							logger.debug("short rpc now:{} last load:{}", now, client.getLastSendTime() / 1000);

							// Clients that sent nothing for keepAliveSeconds are closed.
							if (now - keepAliveSeconds >= client.getLastSendTime() / 1000) {
								logger.debug("short rpc recycle background net resource");
								client.stopPing();
								client.close();
								needRecycle.add(client);
							}
						}

						// Removal happens after the loop because removing during the for-each
						// would throw ConcurrentModificationException.
						for (PingRpcClient client : needRecycle) {
							connections.remove(client);
						}
						needRecycle.clear();
						}
					} catch (InterruptedException err) {

					}

				}
			}
		});
		thread.setName("Thread-short-rpc-recycle-" + this.toString());
		thread.start();

	}

}
