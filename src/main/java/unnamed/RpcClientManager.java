/*
 * Lazily built singleton that creates short and long RPC endpoints from the addresses and pool
 * settings in ClientSettings. It forwards service registration to the shared RpcCallExecutor.
 */
package unnamed;

/**
 * Rpc client manager
 * 1. rpc call entrance
 */

public class RpcClientManager extends RpcFactory {

	private static volatile RpcClientManager instance = null;

	public static RpcClientManager getInstance() {
		if (instance == null) {
			synchronized (RpcClientManager.class) {
				if (instance == null) {
					// Registration runs inside the lock, on first creation only, so
					// LoggingHelper's methods are registered once.
					instance = new RpcClientManager();

					instance.registerService(new LoggingHelper());
				}
			}
		}
		return instance;
	}

	private RpcClientManager() {

	}

	/**
	 * Returns null if getShortEndpoint throws RpcException2. The error is swallowed, so callers
	 * must check for null.
	 */
	public ShortRpcEndpoint createClient() {
		ShortRpcEndpoint instance = null;
		try {
			instance = getShortEndpoint(
					ClientSettings.getInstance().getDefaultShortAddress(),
					ClientSettings.getInstance().getShortMaxPoolSize(),
					ClientSettings.getInstance().getShortKeepAlive());
		} catch (RpcException2 e) {

		}
		return instance;
	}

	public LongRpcEndpoint createDefaultSession() {
		return getLongEndpoint(ClientSettings.getInstance().getDefaultLongAddress());
	}

    public LongRpcEndpoint createSession(ClientListenerAdapter listenerAdapter) {
        return connectLong(ClientSettings.getInstance().getDefaultLongAddress(), listenerAdapter);
    }

	/**
	 * Every manager registers into the one executor singleton, so all services share a single
	 * method table.
	 */
	public void registerService(ServerNotifyService obj) {
		RpcCallExecutor.getInstance().registerService(obj);
	}

}
