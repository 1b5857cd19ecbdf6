/*
 * Creates and caches short and long endpoints by endpoint string, and serves as the connection
 * listener of every long endpoint it builds. Events are forwarded to ClientSettings. A closed
 * connection clears the matching endpoint's connected and registering flags so its next ping
 * starts registration again. registerDevice sends the device info over a long endpoint with a
 * RedirectCallback. That callback follows redirect replies up to the configured limit and re-keys
 * the map to the new endpoint. It marks the endpoint connected on success or resets it on error.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

import unnamed.RpcProto.RegisterCode;
import unnamed.RpcProto.RegisterResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcFactory implements ClientListener {

	private Logger logger = LoggerFactory.getLogger(RpcFactory.class);

	private ConcurrentHashMap<String, ShortRpcEndpoint> shortConnections = new ConcurrentHashMap<String, ShortRpcEndpoint>();

	private ConcurrentHashMap<String, LongRpcEndpoint> longConnections = new ConcurrentHashMap<String, LongRpcEndpoint>();
	
	private RpcCallInfo deviceInfo;
	
	


	/**
	 * The host string is the only key; maxPoolSize and keepAliveSeconds matter only when the
	 * endpoint is first created and are ignored on later calls.
	 */
	public ShortRpcEndpoint getShortEndpoint(String host, int maxPoolSize, int keepAliveSeconds) throws RpcException2 {

		synchronized (this) {

			ShortRpcEndpoint value = shortConnections.get(host);

			if (value == null) {
				value = new ShortRpcEndpoint(host, maxPoolSize, keepAliveSeconds);
				shortConnections.put(host, value);
			}

			return value;

		}

	}

	/**
	 * Returns null when the constructor throws RpcException2, and a later call tries again because
	 * nothing was cached.
	 */
	public LongRpcEndpoint getLongEndpoint(String host) {

		synchronized (this) {

			LongRpcEndpoint value = longConnections.get(host);

			if (value == null) {
				try {
					value = new LongRpcEndpoint(host, this);
				} catch (RpcException2 err) {

					// value is still null if the constructor threw, so there is no connection to pass.
					this.onExceptionCaught(null, err);
				}
				// On failure nothing is put into the map, since ConcurrentHashMap rejects null
				// values.
				if (value != null) {
					longConnections.put(host, value);
				}
			}

			return value;
		}

	}

	public LongRpcEndpoint connectLong(String host,ClientListenerAdapter listener) {

		synchronized (this) {
			logger.debug("RpcFactoryBase::onConnected"+host);

			// Replaces the ClientSettings listener on every call, even when the endpoint already
			// exists.
			ClientSettings.getInstance().setListener(listener);

			LongRpcEndpoint value = longConnections.get(host);

			if (value == null) {
				try {
					
					value = new LongRpcEndpoint(host, this);
					
					longConnections.put(host, value);
					
				} catch (RpcException2 err) {

					this.onExceptionCaught(null, err);
				}
				
			}

			return value;
		}

	}
	

	@Override
	public void onRecvTime(long t) {
		ClientSettings.getInstance().onRecvTime(t);
	}

	@Override
	public void onConnClosed(LogicConnection pc) {
		ClientSettings.getInstance().onConnClosed(pc);

		// pc.getEndpoint() is matched against the map keys: the strings given to getLongEndpoint
		// or connectLong, or redirect addresses and tokens.
		LongRpcEndpoint value = longConnections.get(pc.getEndpoint());

		if (value != null) {
			value.setConnected(false);
			value.setRegistering(false);
			// Waking the ping lets onPing run soon and, seeing the cleared flags, start
			// registration again.
			value.getConnection().wakePing();
			value.getConnection().resetPingWait();
		}



	}

	@Override
	public void onConnected(LogicConnection pc) {
		ClientSettings.getInstance().onConnected(pc);
	
	}

	@Override
	public void onConnecting(LogicConnection pc) {
		ClientSettings.getInstance().onConnecting(pc);
		
		
	}
	

	public void registerDevice(LongRpcEndpoint endpoint) {

		if (endpoint != null) {

			// This address string becomes the RedirectCallback's token, the key that markConnected
			// and onRegisterError later look up.
			String address = endpoint.getConnection().getConn().getEndpoint();

			deviceInfo = ClientSettings.getInstance().getDeviceInfo();

			try {
				endpoint.register(deviceInfo, new RedirectCallback(address, endpoint, ClientSettings.getInstance().getRedirectLimit()));
			} catch (RpcException2 err) {
				
				this.onRegisterError(err, address, null);
			}

		}

	}

	class RedirectCallback implements RpcCallback {

		private String token;

		private LongRpcEndpoint endpoint;

		/**
		 * With the default limit of 3, three redirects are followed and a fourth reply reports
		 * "redirect count >3".
		 */
		private int redirectsLeft;

		public RedirectCallback(String token, LongRpcEndpoint endpoint, int redirectCount) {

			this.token = token;

			this.endpoint = endpoint;

			this.redirectsLeft = redirectCount;

		}

		@Override
		public void onResponse(byte[] requestBytes, Object response) {

			RegisterResponse r = (RegisterResponse) response;

			

			if (r.getCode() == RegisterCode.ERegCode_REDIRECT) {

				// A redirect reply with no address is ignored, leaving the flags as they are.
				if (r.getRedirectAddress() != null && !r.getRedirectAddress().isEmpty()) {
					
					String address = r.getRedirectAddress();

					if (redirectsLeft > 0) {

						try {

							
							redirectsLeft = redirectsLeft - 1;

							LongRpcEndpoint newEndPoint = new LongRpcEndpoint(address, RpcFactory.this);

							// The new endpoint is stored under its own address and under the
							// original token, so the token lookup in markConnected and
							// onRegisterError reaches it. The old endpoint is closed only after
							// the new registration is sent.
							longConnections.put(address, newEndPoint);

							longConnections.put(token, newEndPoint);

							newEndPoint.register(deviceInfo,this);

							endpoint.close();

						} catch (RpcException2 err) {
							
							this.onError(new RpcException2( "redirect error"));
						}

					} else {
						
						this.onError(new RpcException2( "redirect count >" + ClientSettings.getInstance().getRedirectLimit()));

					}

				}

				return;

			} else if (r.getCode() == RegisterCode.ERegCode_NEED_REFRESH_TOKEN) {
				
				// Starts a fresh auth key registration in the background and ends this device
				// registration as an error.
				RegisterManager.getInstance().registerAsync(null);
				 this.onError(new RpcException2( "need reply"));
				 
				return;
			}else if(r.getCode() == RegisterCode.ERegCode_SUCCESS){
				
				
				markConnected(token);

				return;
			}

		}

		@Override
		public void onError(RpcException2 e) {

			

			onRegisterError(e, token, endpoint);


		}

	}

	@Override
	public void onExceptionCaught(LogicConnection pc, Exception t) {

		ClientSettings.getInstance().onExceptionCaught(pc, t);

	}

	public void markConnected(String token) {
		
		ClientSettings.getInstance().notifyLog(token);
		
		LongRpcEndpoint value = longConnections.get(token);
		if (value != null) {
			value.setConnected(true);
			value.setRegistering(false);
		}
		
	}

	protected void onRegisterError(RpcException2 err, String token, LongRpcEndpoint endpoint){
		
		logger.debug("registering device client to server:{} error:{}",token,err);
		
		// Only acts when the token is still mapped. If a redirect replaced the endpoint under it,
		// the endpoint passed in is closed as well, since the map no longer holds it.
		LongRpcEndpoint value = longConnections.get(token);
		
		if(value!=null){
			
			value.setConnected(false);
			value.setRegistering(false);
			
			// close the old endpoint if it was replaced
			
			if(endpoint!=value){
				
				if(endpoint!=null){
					endpoint.setConnected(false);
					endpoint.setRegistering(false);
					endpoint.close();
				}
			}
			
		}
		
		
	}
	
	
	/**
	 * Closes every endpoint made here; the next request makes new ones.
	 */
	public void closeAll() {
		synchronized (this) {
			for (ShortRpcEndpoint endpoint : shortConnections.values()) {
				endpoint.close();
			}
			for (LongRpcEndpoint endpoint : longConnections.values()) {
				endpoint.close();
			}
			shortConnections.clear();
			longConnections.clear();
		}
	}

	public void removeLongConnection(){
		// Drops the entry for the default long address without closing the endpoint.
		longConnections.remove(ClientSettings.getInstance().getDefaultLongAddress());
	}
	

}
