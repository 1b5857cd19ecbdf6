/*
 * Keeps process-wide client state: a lazily created instance, three static channel endpoints, mode
 * strings, a timeout and a root component graph built during class initialization. newRequestBase
 * reads the current user's xsid from that graph to stamp each new request base.
 */
package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEBasic;

public class ClientSession {

    private static ClientSession instance = null;

    public LongRpcEndpoint session;
    public static Endpoint primaryChannel;
    public static Endpoint secondaryChannel;
    public static Endpoint tertiaryChannel;

    public static String modeZero = "0";
    public static String modeOne = "1";
    public static String modeTwo = "2";

    public static long timeoutMillis = 15000;

    public static AppComponents rootNode = initRootNode();

    public static ClientSession getInstance() {
        if (instance == null)
            instance = new ClientSession();
        return instance;
    }

    /**
     * Runs from the static initializer while rootNode is still null, so the graph is built here,
     * and each sub-component gets a back-reference to the same root.
     */
    private static AppComponents initRootNode() {
        if (rootNode == null) {
            rootNode = new AppComponents();

            rootNode.dbManager.dataHolder = rootNode;
            rootNode.loginManager.components = rootNode;
            rootNode.taskQueue.session = rootNode;
            rootNode.listenerHub.dataHolder = rootNode;
            rootNode.appManager.chatManager = rootNode;
            rootNode.notificationManager.account = rootNode;

            rootNode.getSession().settings.session = rootNode.getSession();
        }
        return rootNode;
    }

    public static PIMEBasic.ClientReqBase.Builder newRequestBase() {
        PIMEBasic.ClientReqBase.Builder baseReq = PIMEBasic.ClientReqBase.newBuilder();
        // rootNode is null only during class initialization; a base built then carries no xsid.
        if (rootNode != null) {
            baseReq.setXsid(rootNode.currentUser.userBuilder.getXsid());
        }
        return  baseReq;
    }
}
