/*
 * Maps a host name to one IP address string, choosing at random among all known addresses so
 * repeated calls spread over them. A name found in the cache never triggers a lookup again.
 * Otherwise a DNS lookup fills the cache; if the lookup fails, the preset table is used, and
 * failing that the name itself is returned.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class HostResolver {

	private static ConcurrentHashMap<String, List<String>> hostCache;

	private static Random random;

	/**
	 * Public and mutable; consulted only when the lookup throws or finds no address, never before
	 * the cache.
	 */
	public static ConcurrentHashMap<String, List<String>> presetHosts;

	static {

		hostCache = new ConcurrentHashMap<String, List<String>>();

		random = new Random(System.currentTimeMillis());

		presetHosts = new ConcurrentHashMap<String, List<String>>();

		presetHosts.put("s.chat-host.example", Arrays.asList( "127.0.0.1" ));


		presetHosts.put("l.chat-host.example", Arrays.asList("127.0.0.1"));

		presetHosts.put("sec.chat-host.example", Arrays.asList("127.0.0.1"));

	}

	public static String resolveHost(String hostname) {

		String result = null;

		
		if (hostname == null) {
			return null;
		}
		

		List<String> addresses = hostCache.get(hostname);

		if (addresses != null && !addresses.isEmpty()) {

			result = pickRandomAddress(addresses);

			return result;

		}

		try {

			InetAddress[] addrs = InetAddress.getAllByName(hostname);

			List<String> allIps = new ArrayList<String>();

			for (InetAddress inetAddress : addrs) {

				allIps.add(inetAddress.getHostAddress());

			}

			if (allIps.size() == 0) {

				allIps = getCachedAddresses(hostname);

			}

			// Every address from the lookup is cached, and later calls pick among them without
			// resolving again.
			hostCache.put(hostname, allIps);

			result = pickRandomAddress(allIps);

			return result;

		} catch (UnknownHostException e) {

			addresses = getCachedAddresses(hostname);

			if (addresses != null && !addresses.isEmpty()) {
				result = pickRandomAddress(addresses);

				return result;
			}

		} catch (Exception e) {

			addresses = getCachedAddresses(hostname);

			if (addresses != null && !addresses.isEmpty()) {
				result = pickRandomAddress(addresses);

				return result;
			}

		}

		// Returning the name unchanged leaves resolution to the InetSocketAddress the caller
		// builds from it.
		return hostname;

	}

	private static String pickRandomAddress(List<String> addresses) {

		String result = null;

		if (addresses != null && !addresses.isEmpty()) {

			int size = addresses.size();

			// nextInt(size) yields 0 to size - 1, so with two addresses each is picked about half
			// the time.
			int pos = random.nextInt(size);

			result = addresses.get(pos);
		}

		return result;

	}

	private static List<String> getCachedAddresses(String hostname) {
		List<String> cachedAddress;

		cachedAddress = presetHosts.get(hostname);

		return cachedAddress;

	}

}
