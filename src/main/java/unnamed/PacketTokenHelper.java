/*
 * Attaches a per-peer token, as the xsid of the request base, to outgoing message requests. Tokens
 * for sending to a person come over HTTP from the environment's write-token URL. Group send tokens
 * come from RPC 2.8, and get and sync tokens from RPC 2.7, each request carrying the current
 * user's credentials. Each kind is cached in an in-memory list keyed by owner and target, and
 * reused until ten minutes before the server-side expiry. The attach methods report success as a
 * boolean and write their results into the caller's builder; SessionManager calls them under its
 * lock.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEBasic;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.GetPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.Packet;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.SendPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage.SynPacketReq;
import com.dalsalix.messenger.codec.protobuf.v3.PTokenResponse.TokenRequest;
import com.dalsalix.messenger.codec.protobuf.v3.PTokenResponse.TokenResponse;
import com.dalsalix.messenger.utils.KickoffManager;

import java.util.ArrayList;

import org.json.JSONObject;

class PacketTokenHelper {

    /**
     * Entries are appended by saveTokenCache and searched linearly by findTokenCache. Each entry
     * has separate token and expiry fields for send, group and get tokens.
     */
    private ArrayList<TokenCacheEntry> tokenCache = new ArrayList<>();

    /**
     * Subtracted from the server lifetime, so a cached token is replaced 600 s before it would
     * expire. A lifetime under 600 s gives an expiry already in the past, which means a fresh
     * fetch on every call.
     */
    private int expireMarginSeconds = 600;

    /**
     * Handles sends to a person. It normalises the destination, reuses or fetches the send token,
     * and puts that token in the request base.
     */
    public boolean attachGetToken(SendPacketReq.Builder packetReqBuilder) {
        String otherJid = packetReqBuilder.getPacket().getDstid();
        // Strips the domain only when '@' is not the first character; for example, "bob@host"
        // becomes "bob".
        if (otherJid.indexOf("@") > 0) {
            otherJid = otherJid.split("@")[0];
        }
        // An empty user part returns false before anything in the builder is changed.
        if (StringUtil.isEmpty(otherJid)) {
            return false;
        }

        // Protobuf builders need a modified copy set back onto the request. The destination
        // becomes the bare name plus the fixed app domain, so "bob@host" ends up with that domain
        // in place of "host".
        Packet.Builder packetBuilder = packetReqBuilder.getPacket().toBuilder();
        String target = otherJid + "@chatapp.example";
        packetBuilder.setDstid(target);
        packetReqBuilder.setPacket(packetBuilder);

        // The system group destination needs no token. It returns true with the destination
        // rewritten and no request base set.
        if ("system.group@chatapp.example".equals(target)) {
            return true;
        }

        String getTokenUrl = EnvManager.getEnvConfig().getMsgWriteTokenUrl() +
                otherJid + "&token=" + ClientSession.rootNode.currentUser.token;
        // Looked up by the full target including the domain, whereas group and get lookups use the
        // bare JID.
        TokenCacheEntry tce = findTokenCache(ClientSession.rootNode.currentUser.token, target);
        String token;
        // Expiry times are stored as decimal strings of epoch seconds and compared with the
        // current time divided by 1000.
        if (tce != null &&
                !TextUtils.isEmpty(tce.sendExpireAt) &&
                Long.parseLong(tce.sendExpireAt) > System.currentTimeMillis() / 1000) {
            token = tce.sendToken;
        } else {
            // Runs only on a cache miss, just before the network fetch.
            KickoffManager.INSTANCE.kickoffByInternet();
            String resData = HttpUtils.get(getTokenUrl);
            try {
                JSONObject jsonObj = new JSONObject(resData);
                // A fetched token counts only when errorCode is present and equal to 0; anything
                // else returns false and caches nothing.
                if (jsonObj.has("errorCode") && jsonObj.optInt("errorCode") == 0) {
                    token = jsonObj.optJSONObject("data").optString("token");
                    // For example, with now = 1000 and expiresIn = 3600, the stored expiry is 1000
                    // + 3600 - 600 = 4000, so the token is reused while the current second is
                    // below 4000.
                    String expire_at = System.currentTimeMillis() / 1000 + jsonObj.optJSONObject("data").optLong("expiresIn") - expireMarginSeconds + "";
                    // tce cannot be null here, because findTokenCache returns a new empty entry on
                    // a miss; the code fills that entry in and saves it.
                    tce.owner = ClientSession.rootNode.currentUser.token;
                    tce.sendToken = token;
                    tce.sendExpireAt = expire_at;
                    tce.target = target;
                    saveTokenCache(tce);
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        PIMEBasic.ClientReqBase.Builder reqBaseBuilder = PIMEBasic.ClientReqBase.newBuilder();
        reqBaseBuilder.setXsid(token);
        packetReqBuilder.setReqbase(reqBaseBuilder);
        return true;
    }

    public boolean attachGroupToken(SendPacketReq.Builder packetReqBuilder) {
        Packet.Builder packetBuilder = packetReqBuilder.getPacket().toBuilder();
        // Packet type 1 is set before the token step, so it stays set on the request even when the
        // method returns false.
        packetBuilder.setPackettype(1);
        packetReqBuilder.setPacket(packetBuilder);
        String dstId = packetBuilder.getDstid();
        // With no '@' in the destination, the split keeps the whole id as the bare JID.
        String targetBareJid = dstId.split("@")[0];

        TokenRequest.Builder b = TokenRequest.newBuilder();
        // The RPC request carries the user's xsid from userBuilder, while the cache owner key is
        // currentUser.token.
        String userToken = ClientSession.rootNode.currentUser.userBuilder.getXsid();
        b.setUserToken(userToken);
        b.setOtherBareJid(targetBareJid);
        try {
            String token;
            TokenCacheEntry tce = findTokenCache(ClientSession.rootNode.currentUser.token, targetBareJid);
            if (tce != null &&
                    !TextUtils.isEmpty(tce.groupExpireAt) &&
                    Long.parseLong(tce.groupExpireAt) > System.currentTimeMillis() / 1000) {
                token = tce.groupToken;
            } else {
                KickoffManager.INSTANCE.kickoffByInternet();
                // A synchronous RPC with ClientSession.timeoutMillis, whose result data is parsed
                // as a TokenResponse.
                RpcResult result = RpcClientManager.getInstance()
                        .createDefaultSession()
                        .sendSync("2.8", b.build().toByteArray(), ClientSession.timeoutMillis);
                TokenResponse resp = TokenResponse.parseFrom(result.data);
                // A non-zero ret gives up without caching anything.
                if (resp.getRet() != 0) {
                    return false;
                }
                token = resp.getTokenString();
                String expire_at = System.currentTimeMillis() / 1000 + resp.getExpiresIn() - expireMarginSeconds + "";
                tce.owner = ClientSession.rootNode.currentUser.token;
                tce.groupToken = token;
                tce.groupExpireAt = expire_at;
                tce.target = targetBareJid;
                saveTokenCache(tce);
            }
            PIMEBasic.ClientReqBase.Builder reqBaseBuilder = PIMEBasic.ClientReqBase.newBuilder();
            reqBaseBuilder.setXsid(token);
            packetReqBuilder.setReqbase(reqBaseBuilder);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean attachGetToken(GetPacketReq.Builder packetReqBuilder) {
        // Get requests take the peer from otherjid and drop everything from '@' on.
        PIMEBasic.ClientReqBase.Builder reqBase = buildReqBase(packetReqBuilder.getOtherjid().split("@")[0]);
        if (reqBase != null) {
            packetReqBuilder.setReqbase(reqBase);
            return true;
        }
        return false;
    }

    public boolean attachGetToken(SynPacketReq.Builder packetReqBuilder) {
        PIMEBasic.ClientReqBase.Builder reqBase = buildReqBase(packetReqBuilder.getOtherjid().split("@")[0]);
        if (reqBase != null) {
            packetReqBuilder.setReqbase(reqBase);
            return true;
        }
        return false;
    }

    /**
     * Returns a request base holding the get token, or null on failure. The cache is shared with
     * group tokens but uses its own get fields, and this path makes no kickoff call before the
     * fetch.
     */
    public PIMEBasic.ClientReqBase.Builder buildReqBase(String targetBareJid) {
        TokenRequest.Builder b = TokenRequest.newBuilder();
        String userToken = ClientSession.rootNode.currentUser.userBuilder.getXsid();
        b.setUserToken(userToken);
        b.setOtherBareJid(targetBareJid);
        try {
            String token;
            TokenCacheEntry tce = findTokenCache(ClientSession.rootNode.currentUser.token, targetBareJid);
            if (tce != null &&
                    !TextUtils.isEmpty(tce.getExpireAt) &&
                    Long.parseLong(tce.getExpireAt) > System.currentTimeMillis() / 1000) {
                token = tce.getToken;
            } else {
                // RPC 2.7 is used for both get and sync requests.
                RpcResult result = RpcClientManager.getInstance()
                        .createDefaultSession()
                        .sendSync("2.7", b.build().toByteArray(), ClientSession.timeoutMillis);
                TokenResponse resp = TokenResponse.parseFrom(result.data);
                if (resp.getRet() != 0) {
                    return null;
                }
                token = resp.getTokenString();
                String expire_at = System.currentTimeMillis() / 1000 + resp.getExpiresIn() - expireMarginSeconds + "";
                tce.owner = ClientSession.rootNode.currentUser.token;
                tce.getToken = token;
                tce.getExpireAt = expire_at;
                tce.target = targetBareJid;
                saveTokenCache(tce);
            }
            PIMEBasic.ClientReqBase.Builder reqBase = PIMEBasic.ClientReqBase.newBuilder();
            reqBase.setXsid(token);
            return reqBase;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Returns a new, empty entry when nothing is cached for owner and target
    private TokenCacheEntry findTokenCache(String owner, String target) {
        TokenCacheEntry tce = new TokenCacheEntry();
        // An empty owner or target never matches anything and always yields a fresh entry.
        if (TextUtils.isEmpty(owner) ||
                TextUtils.isEmpty(target) ||
                tokenCache == null ||
                tokenCache.size() == 0) {
            return tce;
        }
        // The first match in insertion order wins.
        for (int i = 0; i < tokenCache.size(); i++) {
            if (owner.equals(tokenCache.get(i).owner) &&
                    target.equals(tokenCache.get(i).target)) {
                tce = tokenCache.get(i);
                break;
            }
        }
        return tce;
    }

    private void saveTokenCache(TokenCacheEntry tce) {
        // Null is ignored; any other entry is appended to the list as it is.
        if (tce != null) {
            tokenCache.add(tce);
        }
    }
}
