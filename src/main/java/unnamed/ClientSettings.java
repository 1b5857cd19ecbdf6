/*
 * Holds one process-wide set of client settings as strings in a concurrent map, seeded with
 * defaults in the private constructor and read through typed getters that parse on every call. It
 * also keeps the map of shared PingRpcClient instances keyed by socket address, which Endpoint
 * fills and empties. It relays connection events and log text to a single ClientListenerAdapter
 * when one has been set. Getters with a fallback write it back into the map when the stored value
 * is missing or not positive, so later reads see it.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.RpcProto.DeviceType;

public class ClientSettings implements ClientListener {

	public static enum Protocol {
		tcp, udp, ws, http, https
	}

	/**
	 * Volatile so the double-checked test in getInstance never sees a half-built instance.
	 */
	private  static volatile ClientSettings instance;;


	/**
	 * One client per resolved address, shared by every endpoint with autoConnect on;
	 * putConnectionIfAbsent keeps it to one client even when two threads create at once.
	 */
	protected ConcurrentHashMap<InetSocketAddress, PingRpcClient> connections;

	/**
	 * Every value is kept as a decimal or address string, and numbers are parsed again on each
	 * getter call.
	 */
	private ConcurrentHashMap<String,String> settings;

	private RpcCallInfo deviceInfo;

	private boolean enabled = false;
	
	private int redirectLimit=3;

	private ClientSettings() {

		settings = new ConcurrentHashMap<String, String>();

		connections = new ConcurrentHashMap<InetSocketAddress, PingRpcClient>();
		
		enabled = false;

		redirectLimit = 3;

		settings.put("byteReceived", "0");

		settings.put("byteSend", "0");

		settings.put("callTimeout", "10000");

		settings.put("maxUdpPacketSize", "768");

		settings.put("defaultTimeout", "10");

		settings.put("maxPingDelay", "90");


		settings.put("minPingDelay", "6");

		settings.put("maxLongRpcNumPerAddr", "1");

		settings.put("shortKeepAlive", "15");

		settings.put("shortMaxPoolSize", "3");

		settings.put("shortRecentUseJudge", "3");

		settings.put("initRetryDelay", "2");

		settings.put("maxRetryDelay", "10");

		// getDeviceInfo accepts only 1 to 9 here and otherwise falls back to the JVM device type.
		settings.put("deviceType", Integer.toString(9));

		
		settings.put("defaultShortAddress", "tcp://s.chat-host.example:5252");

		settings.put("defaultLongAddress", "tcp://l.chat-host.example:5252");

		settings.put("instantShortAddress", "tcp://i.chat-host.example:5252");
		
		settings.put("defaultAuthTokenAddress","tcp://sec.chat-host.example:5252");

		settings.put("defaultPort", "5252");

		settings.put("minPingTimeout", "15000");


	}

	public static ClientSettings getInstance() {

		if (instance == null) {

			synchronized (ClientSettings.class) {
				if (instance == null) {
					instance = new ClientSettings();
				}
			}

		}
		return instance;

	}
	
	/**
	 * With no listener set, every forwarded event and notifyLog call is silently dropped.
	 */
	private ClientListenerAdapter listener;

	@Override
	public void onRecvTime(long t) {
		if(listener!=null){
			listener.onRecvTime(t);
		}


	}

	@Override
	public void onConnClosed(LogicConnection pc) {
		if(listener!=null){
			listener.onConnClosed(pc);
		}

	}

	@Override
	public void onConnected(LogicConnection pc) {
		if(listener!=null){
			listener.onConnected(pc);
		}

	}

	@Override
	public void onConnecting(LogicConnection pc) {
		
		if(listener!=null){
			listener.onConnecting(pc);
		}
	
		

	}
	
	public void notifyLog(String txt){
		if(listener!=null){
			listener.onNotify(txt);
		}
	}

	@Override
	public void onExceptionCaught(LogicConnection pc, Exception t) {
		if(listener!=null){
			listener.onExceptionCaught(pc, t);
		}

	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getRedirectLimit() {
		return redirectLimit;
	}

	/**
	 * Returns the stored value only if it parses to more than zero. A missing, zero or negative
	 * value is replaced by def in the map, so "0" under a key with def 3 becomes "3". A
	 * non-numeric value throws NumberFormatException.
	 */
	private int loadInt(String key, int def) {

		String result = settings.get(key);

		if (result != null) {

			int t = Integer.parseInt(result);

			if (t > 0) {
				return t;
			}

		}

		settings.put(key, Integer.toString(def));

		return def;

	}

	private long loadLong(String key, long def) {

		String result = settings.get(key);

		if (result != null) {
			long t = Long.parseLong(result);

			if (t > 0) {
				return t;
			}

		}

		settings.put(key, Long.toString(def));

		return def;

	}

	/**
	 * A null key is ignored rather than passed to the map, which would throw.
	 */
	private void storeLong(String key, long value) {

		if (key != null) {
			settings.put(key, Long.toString(value));
		}

	}

	public int getRecentUseJudge() {
		return loadInt("shortRecentUseJudge", 3);
	}

	public String getDefaultShortAddress() {
		String r = settings.get("defaultShortAddress");
		if (r == null) {
			return "tcp://s.chat-host.example:5252";
		}
		return r;
	}

	public String getDefaultAuthTokenAddress() {
		String r = settings.get("defaultAuthTokenAddress");
		if (r == null) {
			return "tcp://sec.chat-host.example:5252";
		}
		return r;
	}

	public void setDefaultAuthTokenAddress(String value) {
		if (value != null) {
			settings.put("defaultAuthTokenAddress", value);
		}
	}

	public void setDefaultShortAddress(String value) {
		if (value != null) {
			settings.put("defaultShortAddress", value);
		}
	}

	public String getDefaultLongAddress() {
		String r = settings.get("defaultLongAddress");
		if (r == null) {
			return "tcp://l.chat-host.example:5252";
		}
		return r;

	}

	public void setDefaultLongAddress(String value) {
		if (value != null) {
			settings.put("defaultLongAddress", value);
		}
	}

	/**
	 * Built once and cached, so a later change to deviceType is not seen. A stored "9" gives
	 * DeviceType.forNumber(9), while a missing value or one outside 1 to 9 gives the JVM type.
	 */
	public RpcCallInfo getDeviceInfo() {
		if (deviceInfo == null) {
			deviceInfo = new RpcCallInfo();
			String d = settings.get("deviceType");
			if (d != null) {

				int n = Integer.parseInt(d);				

				if ((1 <= n) && (n <= 9)) {
					deviceInfo.setProtocol(DeviceType.forNumber(n));
					return deviceInfo;
				}

			}

			deviceInfo.setProtocol(DeviceType.ECLIENTDEVTYPE_JVM);

			return deviceInfo;

		}
		return deviceInfo;

	}

	public long getCallTimeout() {
		// The fallback 30000 applies only when the stored value is missing or not positive; the
		// constructor seeds 10000.
		return loadLong("callTimeout", 30000);
	}

	public DeviceType getDeviceType() {
		return getDeviceInfo().getProtocol();
	}

	public int getMaxRetryDelay() {
		return loadInt("maxRetryDelay", 10);
	}

	public int getInitRetryDelay() {
		return loadInt("initRetryDelay", 1);
	}

	public int getShortKeepAlive() {
		return loadInt("shortKeepAlive", 15);
	}

	public int getShortMaxPoolSize() {
		return loadInt("shortMaxPoolSize", 3);
	}

	public int getMinPingDelay() {
		return loadInt("minPingDelay", 6);
	}

	public int getMaxPingDelay() {
		return loadInt("maxPingDelay", 90);
	}

	public int getMaxUdpPacketSize() {
		return loadInt("maxUdpPacketSize", 768);
	}

	public int getDefaultTimeout() {
		return loadInt("defaultTimeout", 10);
	}

	public long getByteReceived() {
		return loadLong("byteReceived", 0);
	}

	public long getByteSend() {
		return loadLong("byteSend", 0);
	}

	public int getMinPingTimeout() {
		return loadInt("minPingTimeout", 15000);
	}

	/**
	 * Synchronized so two callers cannot both read the same total and lose an update: with "100"
	 * stored, adding 20 stores "120".
	 */
	public synchronized void addBytesReceived(int i) {
		storeLong("byteReceived", getByteReceived() + i);
	}

	public synchronized void addBytesSent(int i) {
		storeLong("byteSend", getByteSend() + i);
	}
	
	public PingRpcClient getConnection(InetSocketAddress address){
		return connections.get(address);
	}
	
	/**
	 * Returns null when the given client was stored, or else the client already mapped to the
	 * address, which Endpoint then uses instead.
	 */
	public PingRpcClient putConnectionIfAbsent(InetSocketAddress address, PingRpcClient rpcClient){
		return connections.putIfAbsent(address, rpcClient);
	}
	
	/**
	 * The removed client is closed here before it is returned.
	 */
	public PingRpcClient removeConnection(InetSocketAddress address){
		PingRpcClient c=connections.remove(address);
		if(c!=null){
			c.close();
		}
		return c;
	}

	public void setListener(ClientListenerAdapter listener) {
		this.listener = listener;
	}

}
