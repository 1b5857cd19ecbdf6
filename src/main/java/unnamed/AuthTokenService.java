/*
 * Resolves auth key bytes and key records by key id, and a key's index.
 */
package unnamed;

public interface AuthTokenService {

	public int getKeyIndex(AuthKey key);
    public byte[] getAuthKey(long keyId);
    public AuthKey getAuthKeyRecord(long keyId);

}
