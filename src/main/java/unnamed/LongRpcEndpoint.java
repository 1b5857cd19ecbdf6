/*
 * Keeps one long-lived connection that pings the server and registers this device on it. The
 * constructor starts the ping and subscribes to it. After each ping, onPing asks RpcClientManager
 * to register when the endpoint is neither connected nor already registering. register builds the
 * registration message from an RpcCallInfo and sends it as a regntf command. RegisterCallback
 * resends it after an error or a retry-later reply, then passes the final outcome to the caller's
 * callback.
 */
package unnamed;

import android.util.Base64;

import java.util.UUID;

import unnamed.PingRpcClient.PingListener;
import unnamed.RpcProto.ProtoBuilder;
import unnamed.RpcProto.RegisterCode;
import unnamed.RpcProto.RegisterResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongRpcEndpoint extends Endpoint implements PingListener {

	private static Logger logger = LoggerFactory.getLogger(LongRpcEndpoint.class);

	/**
	 * Both flags are read by onPing; setRegistering(true) in register keeps a ping from starting a
	 * second registration while one is in flight.
	 */
	private boolean connected;

	private boolean registering;
	
	private static String clientVersion ="0.1";
	

	public LongRpcEndpoint(String endPoint, ClientListener listener) throws RpcException2 {

		super(endPoint);

		this.setListener(listener);
		
		
		this.setAutoConnect(true);
		
		
		connected = false;

		// getOrCreateConnection stores the client in the connection field, which getConnection on
		// the next line relies on.
		getOrCreateConnection().startPing();
		
		getConnection().setPingListener(this);

	}


	public boolean isRegistering() {
		return registering;
	}

	public void setRegistering(boolean value) {
		registering = value;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean value) {
		connected = value;
	}

	public void register(RpcCallInfo callInfo, final RpcCallback callback) throws RpcException2 {

		setRegistering(true);

		ProtoBuilder.Builder builder = ProtoBuilder.newBuilder();

		// Without a method name, each call sends a fresh random UUID as the device id.
		if (callInfo.getMethodName() != null) {
			builder.setDeviceId(callInfo.getMethodName());
		} else {
			builder.setDeviceId(UUID.randomUUID().toString());
		}

		builder.setClientVersion(clientVersion);


		if (callInfo.getProtocol() == null) {

			builder.setDeviceType(ClientSettings.getInstance().getDeviceType());

		} else {

			builder.setDeviceType(callInfo.getProtocol());
		}

		if (callInfo.getBody() != null) {

			// The body goes out Base64-encoded on one line, with no line breaks, as the token.
			builder.setToken(Base64.encodeToString(callInfo.getBody(), Base64.NO_WRAP));

		}

		if (callInfo.getServiceName() != null) {

			builder.setServiceName(callInfo.getServiceName());

		}

		if (callInfo.getClientId() != null) {

			builder.setClientId(callInfo.getClientId());

		}

		if (callInfo.getTraceId() != null) {

			builder.setTraceId(callInfo.getTraceId());

		}

		if (callInfo.getRequestId() != null) {

			builder.setRequestId(callInfo.getRequestId());

		}


		byte[] body = builder.build().toByteArray();

		final PingRpcClient connection = getOrCreateConnection();

		// The ping timeout is multiplied by 1000 for sendAsync, which other calls here also give
		// in milliseconds.
		connection.sendAsync(null, CommandType.regntf, body , null , connection.getPingTimeout() * 1000,new RegisterCallback(
				body,connection,callback));

	}

	class RegisterCallback implements RpcCallback {

		private byte[] requestBytes;

		private final PingRpcClient connection;

		private RpcCallback  callback;

		/**
		 * Starts at 2 and is decremented before the test, so one error triggers one resend and a
		 * second error reaches the caller.
		 */
		private int retryCount = 2;
		
		public RegisterCallback(byte[] requestBytes, PingRpcClient connection,RpcCallback callback) {
			this.requestBytes = requestBytes;
			this.connection = connection;
			this.callback=callback;
		}

		@Override
		public void onResponse(byte[] respBytes, Object response) {
			try {

				// A response that does not parse lands in the catch below and counts as an error,
				// so it may be resent.
				RegisterResponse resp = RegisterResponse.parseFrom(respBytes);

				if (resp.getCode() == RegisterCode.ERegCode_SUCCESS) {

					dispatchResponse(respBytes,resp);

				} else if (resp.getCode() == RegisterCode.ERegCode_RETRYLATER) {

					// The wait is the larger of the default timeout and the server's retry delay:
					// with 10 and 25, the resend comes after 25 seconds.
					int delay = ClientSettings.getInstance().getDefaultTimeout();
					if (resp.getRetryDelay() > delay) {
						delay = resp.getRetryDelay();
					}
					// The wait and the resend run on a thread of their own, so that the thread
					// that delivered the response goes on reading.
					final int retryDelay = delay;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(retryDelay * 1000);
								// The delay, in seconds, is also the resend's timeout (in ms).
								sendMessage(CommandType.regntf, requestBytes, null, retryDelay * 1000L, RegisterCallback.this);
							} catch (Exception e) {
								onError(new RpcException2("Response unknown!"));
							}
						}
					}).start();

				} else {
					//根据错误码决定处理动作。
					dispatchResponse(respBytes,resp);
				}
			} catch (Exception e) {
				onError(new RpcException2("Response unknown!"));
			}

		}

		private void dispatchResponse(byte[] respBytes,Object resp)  {
			if(callback!= null){
				callback.onResponse(respBytes,resp);
			}

		}

		@Override
		public void onError(RpcException2 e) {

			retryCount--;
			logger.info("callExceptioned count:{}", retryCount);

			if (retryCount > 0) {
				// Resends on the same client with the call timeout from the settings, unlike the
				// first send, which used the ping timeout.
				connection.sendAsync(null, CommandType.regntf, requestBytes, null, ClientSettings.getInstance().getCallTimeout(), this);
			}else {
				if(callback!= null){
					callback.onError(e);
				}
			}

		}
	}

	@Override
	public void onPing(PingRpcClient pingClient) {

		logger.info("RpcEndPointLong::onPingFinished");

		if ((!isConnected()) && (!isRegistering())) {
			RpcClientManager.getInstance().registerDevice(this);
		}
	}



}
