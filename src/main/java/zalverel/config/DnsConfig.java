package zalverel.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The network config the DNS server hands out: the address of each service, the alternative
 * hosts of each host of a service, the hosts that go over https, and whether https works.
 */
public class DnsConfig {

    /** Service name to its entry. */
    public ConcurrentHashMap<String, DnsServiceEntry> services = new ConcurrentHashMap<>();

    /** Service name to host[:port] to the alternatives tried in turn when it fails. */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> serviceHosts =
            new ConcurrentHashMap<>();

    /** The hosts whose http addresses are rewritten to https. */
    public HostRule hostRule = new HostRule();

    public HttpsConfig httpsConfig = new HttpsConfig();

    public static class DnsServiceEntry {
        /** 0 when the service is in use. */
        public int status;
        public List<String> ips = new ArrayList<>();
    }

    public static class HostRule {
        public boolean enabled;
        public List<String> hosts = new ArrayList<>();
    }

    public static class HttpsConfig {
        /** Cleared when a TLS handshake fails, so later requests stay on http. */
        public volatile boolean enabled = true;
    }
}
