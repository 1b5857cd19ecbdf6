/*
 * Singleton front for the user's credentials and per-packet tokens. getCredential and
 * setCredential route by CredentialType to XsidStore, AccountStore or RpcSessionStore, and
 * getPacket routes by PacketOperation to PacketTokenHelper. Those methods are synchronized on the
 * instance, so token fetches and credential reads and writes run one at a time. Java locks are
 * reentrant, so XsidStore can call refreshSession from inside getCredential(XSID) on the same
 * thread.
 */
package unnamed;

import com.dalsalix.foundation.notify.IMEKickoffNotifyService.KickoffEvent;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.GetPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.SendPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.SynPacketReq;

/**
 * 统一了凭证的存储、更新与获取
 * 统一了出包时Token的处理
 */
public class SessionManager {

    /**
     * Created eagerly when the class loads, which builds all four helpers up front.
     */
    private static final SessionManager instance = new SessionManager();

    private XsidStore xsidStore;

    private AccountStore accountStore;

    private PacketTokenHelper packetTokenHelper;

    private RpcSessionStore rpcSessionStore;

    public static enum PacketOperation {
        SEND_GROUP, // 需要走Rpc(2.8)
        SEND_PERSON,
        GET, // 需要走Rpc(2.7)
        SYNC // 需要走Rpc(2.7)
    }

    public static enum CredentialType {
        XSID, // 用户凭证
        DSID,
        SECRET,
        JID, // 用户ID
        RPCXSID // Rpc服务凭证
    }

    public static SessionManager getInstance() {
        return instance;
    }

    private SessionManager() {
        xsidStore = new XsidStore();
        accountStore = new AccountStore();
        packetTokenHelper = new PacketTokenHelper();
        rpcSessionStore = new RpcSessionStore();
    }

    /**
     * Send requests accept only SEND_GROUP or SEND_PERSON, and any other operation throws. False
     * means no token could be attached.
     */
    public synchronized boolean getPacket(PacketOperation operation, SendPacketReq.Builder builder) {
        if (operation == PacketOperation.SEND_GROUP) {
            return packetTokenHelper.attachGroupToken(builder);
        } else if (operation == PacketOperation.SEND_PERSON) {
            return packetTokenHelper.attachGetToken(builder);
        } else {
            throw new IllegalArgumentException("please check your argument");
        }
    }

    /**
     * Sync requests accept only SYNC.
     */
    public synchronized boolean getPacket(PacketOperation operation, SynPacketReq.Builder builder) {
        if (operation == PacketOperation.SYNC) {
            return packetTokenHelper.attachGetToken(builder);
        } else {
            throw new IllegalArgumentException("please check your argument");
        }
    }

    /**
     * Get requests accept only GET.
     */
    public synchronized boolean getPacket(PacketOperation operation, GetPacketReq.Builder builder) {
        if (operation == PacketOperation.GET) {
            return packetTokenHelper.attachGetToken(builder);
        } else {
            throw new IllegalArgumentException("please check your argument");
        }
    }

    public synchronized String getCredential(CredentialType credentialType) {
        if (credentialType == CredentialType.XSID) {
            return xsidStore.getXsid();
        } else if (credentialType == CredentialType.DSID) {
            return accountStore.getDsid();
        } else if (credentialType == CredentialType.SECRET) {
            return accountStore.getSecret();
        } else if (credentialType == CredentialType.JID) {
            return accountStore.getJid();
        } else if (credentialType == CredentialType.RPCXSID) {
            return rpcSessionStore.getRpcXsid();
        }
        // Reached only by a null type, because every enum constant returns above.
        throw new IllegalArgumentException("please check your argument");
    }

    /**
     * Not synchronized. It returns the cached or stored xsid and at most starts a background
     * refresh, never a blocking fetch.
     */
    public String getXsid() {
        return xsidStore.getCachedXsid();
    }

    /**
     * expiresIn is used only for XSID and RPCXSID; the account-level values ignore it.
     */
    public synchronized void setCredential(CredentialType credentialType, String value, long expiresIn) {
        if (credentialType == CredentialType.XSID) {
            xsidStore.saveXsid(value, expiresIn);
        } else if (credentialType == CredentialType.DSID) {
            accountStore.setDsid(value);
        } else if (credentialType == CredentialType.SECRET) {
            accountStore.setSecret(value);
        } else if (credentialType == CredentialType.JID) {
            accountStore.setJid(value);
        } else if (credentialType == CredentialType.RPCXSID) {
            rpcSessionStore.saveRpcXsid(value, expiresIn);
        } else {
            throw new IllegalArgumentException("please check your argument");
        }
    }

    public void setCredentialDefault(CredentialType credentialType, String value) {
        // Passes a lifetime of 0, which makes a stored XSID or RPCXSID count as expired
        // immediately.
        setCredential(credentialType, value, 0);
    }

    /**
     * Logs in again with the stored JID, DSID and secret, and returns the login result, which may
     * be null. A status starting with "401" is treated as a kickoff, and a status of "0" stores
     * the new chat id as the XSID.
     */
    public ChatInfo refreshSession() {
        String jid = getCredential(CredentialType.JID);
        String dsid = getCredential(CredentialType.DSID);
        String secret = getCredential(CredentialType.SECRET);
        ChatInfo info = ClientSession.rootNode.loginManager.fetchXsid(jid, dsid, secret);
        if (info != null && info.getStatusCode().startsWith("401")) {
            KickoffEvent kickoffEvent = new KickoffEvent();
            kickoffEvent.time = info.getUpdateTime();
            kickoffEvent.errorMessage = info.getTitle();
            kickoffEvent.kickoffDeviceName = info.getExtra();
            // The DSID is read before clearCredentials below, so the event still reports it.
            kickoffEvent.content = info.getRemark() + "--- DSID : " +
                    getCredential(CredentialType.DSID);
            // Credentials are cleared before the event is posted, so listeners already see the
            // signed-out state.
            clearCredentials();
            EventBus.getInstance().post(kickoffEvent);
        }
        if (info != null && "0".equals(info.getStatusCode())) {
            // createTime is passed as the lifetime in seconds.
            setCredential(CredentialType.XSID, info.getChatId(), info.getCreateTime());
        }
        return info;
    }

    public void clearCredentials() {
        // JID is kept, so a later login can reuse it. The other four values are set to null with a
        // lifetime of 0.
        setCredentialDefault(CredentialType.DSID, null);
        setCredentialDefault(CredentialType.SECRET, null);
        setCredentialDefault(CredentialType.XSID, null);
        setCredentialDefault(CredentialType.RPCXSID, null);
    }
}
