/*
 * Holds an authorization key with its server salt and refresh time. It derives a 64-bit key id
 * from the SHA-1 digest of the key bytes on first request and caches it.
 */
package unnamed;

public class AuthKey {
	private Base64Util authKey;
	public byte[] getAuthKeyBytes() {
		return authKey.toByteArray();
	}
	private long serverSalt;
	private long refreshTime;
	private long authKeyId = 0;
	//sha1(authkey)的后8个字节
	public long getAuthKeyId() {
		// Zero marks "not computed yet", so a key whose derived id really is 0 is hashed again on
		// every call.
		if (authKeyId == 0) {
			authKeyId = ByteConverter.toLong(CryptoUtils.copyOfRange(CryptoUtils.sha1(getAuthKeyBytes()), 12, 8), 0);
		}
		return authKeyId;
	}

	public AuthKey(Base64Util authKey, long serverSalt, long refreshTime) {
		super();
		this.authKey = authKey;
		this.serverSalt = serverSalt;
		this.refreshTime = refreshTime;
	}
	
	public String toString() {
		return "refreshTime:" + refreshTime + " authKeyID:"+getAuthKeyId() + " serverSalt:"+serverSalt+"\n"+" authKey:" + CryptoUtils.toHex(this.authKey.toByteArray());
	}	
}
