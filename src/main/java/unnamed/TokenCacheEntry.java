/*
 * A plain record with no behaviour; each of the three tokens is paired with its own expiry field.
 */
package unnamed;

/**
 * 缓存的读/发/群发token：owner是当前用户的token，target是对方的bare jid，过期时间为秒
 */
public class TokenCacheEntry {
    public String owner;
    public String target;
    public String getToken;
    public String getExpireAt;
    public String sendToken;
    public String sendExpireAt;
    public String groupToken;
    public String groupExpireAt;
}
