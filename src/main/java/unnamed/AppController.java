/*
 * Configures the RPC client settings and channels, then creates the single shared long-connection
 * endpoint with this controller as its listener. setupSdk fills in the service addresses and
 * device info (method name, label, Android type and xsid bytes). It then creates the primary,
 * secondary and tertiary sessions and registers the notify services once. Each connection callback
 * posts a new Counter to the session handle and stores it in connState: 1 for connecting, 2 for
 * connected, 3 for closed and 5 for registered. Registration then starts the database sync. logout
 * drops the endpoint and builds it again through getClient.
 */
package unnamed;

import com.dalsalix.foundation.notify.IMEDirectNotifyService;
import com.dalsalix.foundation.notify.IMEMessagePacketNotifyService;
import com.dalsalix.messenger.utils.KickoffManager;

/**
 * app级别的controller
 */
public class AppController extends ClientListenerAdapter  {

    /**
     * Must be assigned before the first getClient call, because setupSdk reads the current user's
     * xsid through it and onRegistered starts its dbManager sync.
     */
    public AppComponents account = null;

    private LogicConnection connection = null;

    /**
     * Read only inside setupSdk, so a change after the endpoint has been built takes effect only
     * when logout rebuilds it.
     */
    public static String deviceType = "unknown";

    /**
     * Replaced by a fresh Counter on every state change rather than mutated, so anyone holding an
     * earlier reference keeps the old value.
     */
    public static Counter connState = new Counter();

    /**
     * Static, so the notify services are registered at most once per process, even across logout
     * rebuilds.
     */
    static boolean initialized = false;

    /**
     * Settings are filled before any session is created, and baseRequest is built only after the
     * three channels exist.
     */
    public void setupSdk() {
        ClientSettings.getInstance().setDefaultShortAddress(ServiceLocator.helper.tcpAddressPrimary);

        ClientSettings.getInstance().setDefaultLongAddress(ServiceLocator.helper.tcpAddressSecondary);
        ClientSettings.getInstance().setDefaultAuthTokenAddress(ServiceLocator.helper.tcpAddressTertiary);
        ClientSettings.getInstance().getDeviceInfo().setMethodName(getDeviceType());
        ClientSettings.getInstance().getDeviceInfo().setServiceName(AppState.getInstance().label);
        ClientSettings.getInstance().getDeviceInfo().setProtocol(RpcProto.DeviceType.ECLIENTDEVTYPE_ANDROID);
        ClientSettings.getInstance().getDeviceInfo().setBody(getXsidBytes());

        ClientSession.primaryChannel = RpcClientManager.getInstance().createDefaultSession();
        ClientSession.secondaryChannel = RpcClientManager.getInstance().createDefaultSession();
        ClientSession.tertiaryChannel = RpcClientManager.getInstance().createClient();
        RequestDefaults.baseRequest = ClientSession.newRequestBase();

        registerNotifyServices();
    }

    byte[] getXsidBytes() {
        // An empty or absent xsid yields null instead of a zero-length array.
        return StringUtil.isEmpty(account.currentUser.userBuilder.getXsid()) ? null : account.currentUser.userBuilder.getXsid().getBytes();
    }

    /**
     * Shared across instances; null means the endpoint has not been built yet or was dropped by
     * logout.
     */
    public static LongRpcEndpoint client;

    public LongRpcEndpoint getClient() {
        // Lazy build: the first call runs setupSdk and then creates the session with this
        // controller as its listener, and later calls return the cached endpoint.
        if (client == null) {
            setupSdk();
            client = RpcClientManager.getInstance().createSession(this);
            // Recorded as soon as the session object is created, not when a connection is
            // established.
            EventTracker.track("heartbeat", "succeed", true);
            ClientSession.getInstance().session = client;
        }
        return client;
    }

    private String getDeviceType() {
        return deviceType;
    }

    @Override
    public void onConnClosed(final LogicConnection con) {
        this.connection = con;
        Counter counter = new Counter();
        counter.value = 3;
        AppState.getSessionHandle().post(counter);
        Logger2.logTagged("rpcLong", "onConnClosed");
        connState = counter;
    }

    @Override
    public void onConnected(final LogicConnection con) {
        this.connection = con;
        Counter counter = new Counter();
        counter.value = 2;
        AppState.getSessionHandle().post(counter);
        Logger2.logTagged("rpcLong", "onConnected");

        connState = counter;

        // This runs only in the connected state, after state 2 has been posted.
        KickoffManager.INSTANCE.kickoffByInternetDelay();
    }

    @Override
    public void onConnecting(final LogicConnection con) {
        this.connection = con;
        Counter counter = new Counter();
        counter.value = 1;
        AppState.getSessionHandle().post(counter);
        Logger2.logTagged("rpcLong", "onConnecting");
        connState = counter;
    }

    @Override
    public void onNotify(String session) {
        // A server notify is treated as successful registration.
        this.onRegistered();
        Logger2.logTagged("rpcLong", "onConnRegistered");
    }


    public void onRegistered() {
        Logger2.print("rpc注册成功========同步消息和通讯录");
        Counter counter = new Counter();
        counter.value = 5;
        AppState.getSessionHandle().post(counter);
        connState = counter;

        // The sync starts only after the registered state has been posted and stored.
        AppController.this.account.dbManager.startSync();
    }

    public static void registerNotifyServices() {
        if (!initialized) {
            RpcClientManager.getInstance().registerService(new IMEMessagePacketNotifyService());
            RpcClientManager.getInstance().registerService(new IMEDirectNotifyService());
            initialized = true;
        }
    }

    public void logout() {
        // Clearing client before calling getClient forces a full rebuild: setupSdk reruns, the
        // channels are created again and the xsid is read again.
        RpcClientManager.getInstance().createDefaultSession().getConnection().close();
        client = null;
        getClient();
    }
}
