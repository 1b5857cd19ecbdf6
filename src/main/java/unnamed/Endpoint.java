package unnamed;

import java.net.InetSocketAddress;

import unnamed.ClientSettings.Protocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Endpoint {

	private static Logger logger = LoggerFactory.getLogger(Endpoint.class);

	private String host = null;

	private int port = 0;

	protected InetSocketAddress address = null;

	protected Protocol protocol = null;
	
	protected PingRpcClient connection;

	private ClientListener listener;
	
	/**
	 * True by default, which makes this endpoint use the client shared through ClientSettings.
	 */
	private boolean autoConnect=true;

	public Endpoint(String endPoint) throws RpcException2 {

		host = null;

		port = 0;

		address = null;

		protocol = null;

		String str = endPoint.replace('\\', '/').replaceAll("\\|\\|", "//");

		if (str.startsWith("tcp://")) {
			str = str.substring(6);
			protocol = Protocol.tcp;
		} else if (str.startsWith("udp://")) {
			str = str.substring(6);
			protocol = Protocol.udp;
		} else if (str.startsWith("ws://")) {
			str = str.substring(5);
			protocol = Protocol.ws;
		} else if (str.startsWith("http://")) {
			str = str.substring(7);
			protocol = Protocol.http;
		} else if (str.startsWith("https://")) {
			str = str.substring(8);
			protocol = Protocol.https;
		}

		String[] parts = str.split(":");

		// The rest must split into exactly host and port on ':', and the scheme must be one of the
		// five known ones; a non-numeric port still throws NumberFormatException from parseInt.
		if (parts.length != 2 || protocol == null) {

			throw new RpcException2("invalid endpoint");

		}

		port = Integer.parseInt(parts[1]);

		// The host is replaced by a resolved IP string, so toString and the shared-map key use the
		// resolved address rather than the name.
		host = HostResolver.resolveHost(parts[0]);

		address =  new InetSocketAddress(host, port);

	}

	public void setListener(ClientListener listener) {
		this.listener = listener;
	}

	public PingRpcClient getConnection() {

		return connection;
	}

	@Override
	public String toString() {
		return protocol.toString() + "://" + host + ":" + port;
	}
	
	public void setAutoConnect(boolean autoConnect){
		this.autoConnect=autoConnect;
	}

	protected PingRpcClient getOrCreateConnection() {

		PingRpcClient result=null;

		if(autoConnect){

			result = ClientSettings.getInstance().getConnection(address);


			if (result == null) {
				PingRpcClient conn = new PingRpcClient(address, protocol, ClientSettings.getInstance().getDefaultTimeout());

				// If another thread stored a client for this address first, that one is returned
				// and used, and the client built here is dropped.
				result = ClientSettings.getInstance().putConnectionIfAbsent(address, conn);
				if(result==null){
					result=conn;
				}

			}

			connection = result;

			if(listener!=null){

				// The client is shared, so its connUid, and its listener when one is set, come
				// from whichever endpoint fetched it last.
				result.setListener(listener);

			}

			result.connUid = this.toString();
		}else{

			 // Locked so two callers on a private endpoint cannot each build a client.
			 synchronized(this){

				 if (connection != null) {
					 connection.connUid = this.toString();

					 result = connection;

				 } else {

					 connection = new PingRpcClient(address, protocol, ClientSettings.getInstance().getDefaultTimeout());

					 if(listener!=null){

						 connection.setListener(listener);

					 }

					 connection.connUid = this.toString();

					 result = connection;

				 }

			 }

		}

		return result;

	}

	public RpcResult sendSync(String service, byte[] message, long timeout) throws RpcException2 {

		// Blocks in getResult until the future completes.
		return sendAsync(service, message, timeout).getResult();

	}



	public RpcFuture sendMessage(CommandType commandType, byte[] message, byte[] headers, long timeout,
			RpcCallback callback) {

		RpcFuture result = getOrCreateConnection().sendAsync(null, commandType, message, headers, timeout, callback);

		return result;

	}

	public RpcFuture sendCallback(String service, byte[] message, long timeout, RpcCallback callback) {

		RpcFuture result = getOrCreateConnection().sendAsync(service, null, message, null, timeout, callback);

		return result;

	}

	public void sendOneWay(String service, byte[] message) {



		getOrCreateConnection().sendOneway(service, null, message, null);

	}

	public RpcFuture sendAsync(String service, byte[] body, long timeout) {


		RpcFuture result = getOrCreateConnection().sendAsync(service, null , body, null, timeout, null);

		return result;

	}


	public int getTimeout() {

		PingRpcClient elem = getOrCreateConnection();

		return elem.getTimeoutMs();

	}

	/**
	 * Drops the socket and wakes the ping, which connects again; after it the long endpoint
	 * registers anew.
	 */
	public void reconnect() {

		PingRpcClient client = getOrCreateConnection();

		if (client.getConn() != null) {

			client.getConn().disconnect(false);
		}

		client.wakePing();

	}

	public void close() {

		synchronized (this) {

			if (connection != null) {

				connection.close();
			}

			// Removed after the close: a client that a send made meanwhile is closed with it, and
			// no closed client stays shared. removeConnection may close the same client again.
			ClientSettings.getInstance().removeConnection(address);

			connection = null;

		}

	}
	

}
