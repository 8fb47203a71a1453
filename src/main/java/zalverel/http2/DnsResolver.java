/*
 * Implements OkHttp's Dns lookup over static, process-wide maps. A host with an entry in
 * fixedAddresses gets that single address at once. Otherwise lookup uses an IPv4-first list,
 * either cached in resolvedCache or resolved on the spot, and a cache hit also queues a
 * ResolveTask on ThreadPool to refresh the entry. For hosts in hijackHosts, a first address
 * outside the expected list is swapped for the answer from the HTTP DNS endpoint in dnspodUrl,
 * which is memoised in dnspodCache. When nothing resolves, it tries that endpoint, then
 * fallbackAddresses, then the platform resolver.
 */
package zalverel.http2;

import android.text.TextUtils;

import com.torbedor.net.HttpUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

public class DnsResolver implements Dns {
	/**
	 * Host to the addresses its first resolved address is expected to be among; lookup compares
	 * against these to detect a substituted answer.
	 */
	public static volatile ConcurrentHashMap<String, List<InetAddress>> hijackHosts = new ConcurrentHashMap<>();
	public static final String dnspodUrl = "http://119.29.29.29/d?dn=";
	public static volatile ConcurrentHashMap<String, InetAddress> dnspodCache = new ConcurrentHashMap<>();
	public static volatile ConcurrentHashMap<String, InetAddress[]> resolvedCache = new ConcurrentHashMap<>();
	public static volatile ConcurrentHashMap<String, InetAddress> fixedAddresses = new ConcurrentHashMap<>();
	public static volatile ConcurrentHashMap<String, List<InetAddress>> fallbackAddresses = new ConcurrentHashMap<>();

	/**
	 * Re-resolves one host off the calling thread and overwrites its resolvedCache entry. A null
	 * result keeps the old entry, and any Throwable is reported rather than propagated.
	 */
	public static class ResolveTask implements Runnable {

		public String host;

		public ResolveTask(String host) {
			this.host = host;
		}

		@Override
		public void run() {
			if (!TextUtils.isEmpty(host)) {
				try {
					InetAddress[] list = FileUtils.getIpv4First(host);
					if (list != null) {
						getResolvedCache().put(host, list);
					}
				} catch (Throwable e) {
					HttpUtils.reportDnsError(5, host);
				}
			}
		}
	}


	/**
	 * A null argument empties the current map in place; otherwise the given map replaces it by
	 * reference, so later changes by the caller are seen by lookup.
	 */
	public static void setFallbackAddresses(ConcurrentHashMap<String, List<InetAddress>> map) {
		if (map == null) {
			fallbackAddresses.clear();
		} else {
			fallbackAddresses = map;
		}
	}

	@Override
	public List<InetAddress> lookup(String hostname) throws UnknownHostException {
		if (hostname == null) {
			throw new UnknownHostException("hostname == null");
		}
		InetAddress fixedAddress = null;
		InetAddress[] currentAddresses = null;
		if (fixedAddresses.containsKey(hostname)) {
			fixedAddress = fixedAddresses.get(hostname);
			if (fixedAddress != null) {
				return Collections.singletonList(fixedAddress);
			}
		}

		// The first lookup of a host resolves synchronously, and its first address becomes the
		// candidate for the hijack check. A failed or null resolution is not cached, so the next
		// call resolves again.
		if (!resolvedCache.containsKey(hostname)) {
			try {
				currentAddresses = FileUtils.getIpv4First(hostname);
				if (currentAddresses != null) {
					if (currentAddresses.length > 0) {
						fixedAddress = currentAddresses[0];
					}
				}
			} catch (Exception ignore) {
			}

			if (currentAddresses != null) {
				resolvedCache.put(hostname, currentAddresses);
			}
		} else {
			// An empty cached array leaves fixedAddress null, so the lookup falls through to the
			// HTTP DNS query further down.
			currentAddresses = resolvedCache.get(hostname);
			if (currentAddresses != null) {
				if (currentAddresses.length > 0) {
					fixedAddress = currentAddresses[0];
				}
			}
			// refresh the cached entry in the background
			ThreadPool.execute(new ResolveTask(hostname));
		}
		if (hijackHosts.containsKey(hostname)) {
			List<InetAddress> list = hijackHosts.get(hostname);
			// List.contains(null) is false, so a host with an expected list but no resolved
			// address also takes the HTTP DNS path.
			if (list != null && !list.contains(fixedAddress)) {
				if (fixedAddress != null) {
					HttpUtils.logDns(-1L, false, "dns hijack::" + fixedAddress.toString());
				}
				// The answer is memoised per host with no expiry here; a failed query is not
				// stored and is retried on the next lookup.
				InetAddress dnspodAddress = dnspodCache.get(hostname);
				if (dnspodAddress == null) {
					dnspodAddress = queryDnspod(hostname);
					if (dnspodAddress != null) {
						HttpUtils.logDns(-1L, false, "getDnspod ip:" + dnspodAddress.toString());
						dnspodCache.put(hostname, dnspodAddress);
					} else {
						HttpUtils.reportDnsError(6, hostname);
					}
				}
				if (dnspodAddress != null) {
					if (fixedAddress != null) {
						HttpUtils.logDns(-1L, false, "fixdns:" + fixedAddress.toString() + "->" + dnspodAddress.toString());
					}
					HttpUtils.reportDnsError(1, hostname, fixedAddress, true);
					return Collections.singletonList(dnspodAddress);
				} else {
					HttpUtils.reportDnsError(1, hostname, fixedAddress, false);
				}
			}
		}
		// Returns the whole resolved array rather than only its first entry.
		if (fixedAddress != null) {
			if (currentAddresses != null) {
				return Arrays.asList(currentAddresses);
			}
			return Collections.singletonList(fixedAddress);
		}
		// This is reached only when no resolved address exists. The order is the cached or freshly
		// queried HTTP DNS answer, then the configured fallback list, then the platform resolver;
		// this query's result is not stored in dnspodCache.
		InetAddress ip = dnspodCache.get(hostname);
		if (ip == null) {
			ip = queryDnspod(hostname);
		}

		if (ip != null) {
			return Collections.singletonList(ip);
		}
		if (fallbackAddresses.containsKey(hostname)) {
			return fallbackAddresses.get(hostname);
		}
		return Dns.SYSTEM.lookup(hostname);
	}


	public static void setHijackHosts(ConcurrentHashMap<String, List<InetAddress>> hosts) {
		DnsResolver.hijackHosts = hosts;
	}

	public static void setFixedAddresses(ConcurrentHashMap<String, InetAddress> fixedHosts) {
		DnsResolver.fixedAddresses = fixedHosts;
	}

	public static ConcurrentHashMap getResolvedCache() {
		return resolvedCache;
	}

	/**
	 * Sends a GET to dnspodUrl followed by the raw host name, with 10 s connect and 20 s read
	 * timeouts. It parses the whole body as one address with InetAddress.getByName. A non-200
	 * status, an empty body or any exception yields null.
	 */
	public static InetAddress queryDnspod(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		try {
			String address = dnspodUrl + url;
			URL objUrl = new URL(address);
			HttpURLConnection conn = (HttpURLConnection) objUrl.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setUseCaches(false);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();
				if (inputStream != null) {
					String ip = FileUtils.readStreamToString(inputStream);
					if (!TextUtils.isEmpty(ip)) {
						return InetAddress.getByName(ip);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
