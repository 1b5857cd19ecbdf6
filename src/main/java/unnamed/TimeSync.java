/*
 * Process-wide clock offset that turns local time into server time. The single instance is created
 * lazily with double-checked locking on a volatile field. updateOffset accepts a sample only when
 * its round trip is lower than every earlier one.
 */
package unnamed;

public class TimeSync {
	private static volatile TimeSync instance;
	private long timeOffset = 0;// ms
	private long bestRtt = Long.MAX_VALUE;

	private TimeSync() {
	}

	public static TimeSync getInstance() {
		if (instance == null) {
			synchronized (TimeSync.class) {
				if (instance == null) {
					instance = new TimeSync();
				}
			}
		}
		return instance;
	}

	// keeps the offset measured with the smallest round trip time
	public boolean updateOffset(long offset, long rtt){
		if (rtt < bestRtt) {
			bestRtt = rtt;
			timeOffset = offset;
			return true;
		}
		return false;
	}

	/**
	 * Leaves bestRtt unchanged, so a later sample must still beat the old best round trip.
	 */
	public void setTimeOffset(long value) {
		this.timeOffset = value;
	}

	public long getServerTime() {
		return System.currentTimeMillis() + timeOffset;
	}

	public long getSyncedTime() {
		return System.currentTimeMillis() + timeOffset;
	}
}
