/*
 * Holds the app's shared components: most are public fields created together with the holder, and
 * three are built lazily on the first getter call and then reused. addTask hands a packet straight
 * to the GroupMessageHandler. reset replaces the ConfigBundle and writes the new one into the
 * settings of the session reached through ClientSession.rootNode, so both places refer to the same
 * object.
 */
package unnamed;

public class AppComponents {
    public UserSession2 currentUser = new UserSession2();
    public GroupRequestSender friendManager = new GroupRequestSender();
    public UserInfoFetcher messageManager = new UserInfoFetcher();
    public OrgListLoader groupManager = new OrgListLoader();
    public SyncManager dbManager = new SyncManager();
    public LoginManager loginManager = new LoginManager();
    public GroupMessageHandler taskQueue = new GroupMessageHandler();
    public ProfileLoader listenerHub = new ProfileLoader();
    public MessageSender appManager = new MessageSender();
    public AppController notificationManager = new AppController();

    private ConfigBundle session;
    private GroupCache network;
    private ResourceHolder config;

    public ConfigBundle getSession() {
        if (session == null) {
            session = new ConfigBundle();
        }
        return session;
    }

    public GroupCache getNetwork() {
        if (network == null) {
            network = new GroupCache();
        }
        return network;
    }

    /**
     * Returns the contactList field of the lazily created ResourceHolder, not the holder itself.
     */
    public ContactList getConfig() {
        if (config == null) {
            config = new ResourceHolder();
        }
        return config.contactList;
    }

    public void addTask(ChatMessage packet) {
        this.taskQueue.handlePacket(packet);
    }

    public void reset() {
        this.session = new ConfigBundle();
        ClientSession.rootNode.getSession().settings.session = this.session;
    }

}
