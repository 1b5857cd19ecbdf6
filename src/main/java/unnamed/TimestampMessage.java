/*
 * Holds a timestamp that defaults to the synced clock at creation, and replaces it with a long
 * read from received bytes. It returns null on any read failure.
 */
package unnamed;

/*
 * 包中时间的包装类
 */
public class TimestampMessage{
	private long timestamp = TimeSync.getInstance().getSyncedTime();

	public long getTimestamp(){
		return timestamp;
	}

	public TimestampMessage decode(byte[] data) {
		TimestampMessage result = this;
		try {
			HandshakeWriter buffer = new HandshakeWriter();
			buffer.setBuffer(data);
			this.timestamp = (long) buffer.readLong();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
}
