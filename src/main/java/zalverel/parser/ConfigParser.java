package zalverel.parser;

import com.torbedor.iReader.tools.LOG;

import zalverel.config.DnsConfig;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the network config the DNS server answers with. The config is the answer's body when it
 * comes as {code, msg, body} (code 0), else the answer itself:
 * {"services": {name: {"status": 0, "ips": [...]}},
 *  "serviceHosts": {name: {host: [alternative, ...]}},
 *  "hostRule": {"enabled": true, "hosts": [...]}, "httpsConfig": {"enabled": true}}.
 * Parts left out keep DnsConfig's defaults.
 */
public class ConfigParser {

    /**
     * The config, or null when the text is not such an answer (or its code is not 0).
     */
    public static DnsConfig parse(String text) {
        try {
            JSONObject root = new JSONObject(text);
            if (root.has("body") && root.has("code")) {
                if (root.optInt("code", -1) != 0) {
                    return null;
                }
                root = root.getJSONObject("body");
            }
            DnsConfig config = new DnsConfig();
            JSONObject services = root.optJSONObject("services");
            if (services != null) {
                Iterator<String> names = services.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    JSONObject item = services.optJSONObject(name);
                    if (item == null) {
                        continue;
                    }
                    DnsConfig.DnsServiceEntry entry = new DnsConfig.DnsServiceEntry();
                    entry.status = item.optInt("status");
                    addAll(item.optJSONArray("ips"), entry.ips);
                    config.services.put(name, entry);
                }
            }
            JSONObject serviceHosts = root.optJSONObject("serviceHosts");
            if (serviceHosts != null) {
                Iterator<String> names = serviceHosts.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    JSONObject hosts = serviceHosts.optJSONObject(name);
                    if (hosts == null) {
                        continue;
                    }
                    ConcurrentHashMap<String, CopyOnWriteArrayList<String>> map = new ConcurrentHashMap<>();
                    Iterator<String> hostNames = hosts.keys();
                    while (hostNames.hasNext()) {
                        String host = hostNames.next();
                        CopyOnWriteArrayList<String> alternatives = new CopyOnWriteArrayList<>();
                        addAll(hosts.optJSONArray(host), alternatives);
                        map.put(host, alternatives);
                    }
                    config.serviceHosts.put(name, map);
                }
            }
            JSONObject hostRule = root.optJSONObject("hostRule");
            if (hostRule != null) {
                config.hostRule.enabled = hostRule.optBoolean("enabled");
                addAll(hostRule.optJSONArray("hosts"), config.hostRule.hosts);
            }
            JSONObject https = root.optJSONObject("httpsConfig");
            if (https != null) {
                config.httpsConfig.enabled = https.optBoolean("enabled", true);
            }
            return config;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    private static void addAll(JSONArray array, java.util.List<String> list) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i);
            if (value.length() > 0) {
                list.add(value);
            }
        }
    }
}
