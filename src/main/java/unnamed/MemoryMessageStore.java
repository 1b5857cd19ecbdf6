/*
 * Keeps AuthKey records in memory, keyed by their auth key id. getKeyIndex stores a record,
 * replacing any with the same id, records its id as lastMessageId and always returns 0. The
 * getters return the record or its key bytes, or null when the id is unknown.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public class MemoryMessageStore implements AuthTokenService {

	protected ConcurrentHashMap<Long, AuthKey> messages;

	protected long lastMessageId;

	public MemoryMessageStore() {

		messages = new ConcurrentHashMap<Long, AuthKey>();

		lastMessageId = 0;

	}

	@Override
	public byte[] getAuthKey(long messageId) {
		AuthKey authKeyRecord = messages.get(messageId);
		if (authKeyRecord != null) {
			return authKeyRecord.getAuthKeyBytes();
		}
		return null;
	}

	@Override
	public int getKeyIndex(AuthKey authKeyRecord) {
		messages.put(authKeyRecord.getAuthKeyId(), authKeyRecord);
		lastMessageId = authKeyRecord.getAuthKeyId();
		return 0;
	}

	@Override
	public AuthKey getAuthKeyRecord(long authKeyId) {
		return messages.get(authKeyId);
	}

	

}
