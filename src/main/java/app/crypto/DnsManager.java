/*
 * Fetches a service-address config over HTTP from one of several fixed endpoints, then rewrites
 * request urls between host names and the addresses that config assigns. startIfMainProcess posts
 * a DnsCheckTask on a SingleThreadTask; the task starts fetchConfig at a random endpoint, and each
 * error moves on to the next endpoint in HOSTS. A parsed response replaces config and rebuilds
 * hostMap, which mapHostUrl, isMappedHost and getServiceNameForHost read, while getRedirectUrl and
 * restoreHost read config.serviceHosts. Until a fetch succeeds both are null, and the lookup
 * methods return their input unchanged, or false.
 */
package app.crypto;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.parser.ConfigParser;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.config.DnsConfig;
import app.core.SingleThreadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DnsManager {

    /**
     * Counts retries after the first request, so one check sends at most four requests.
     */
    public final static int MAX_RETRY_COUNT = 3;

    public final static String HTTP_PREFIX = "http://";
    public final static String TAG = "DnsManager";
    public static DnsManager instance;

    // host -> chosen address, built from the fetched config
    public ConcurrentHashMap<String, String> hostMap;

    public DnsConfig config;

    /**
     * The order here sets the retry sequence, because each failed request moves on to the next
     * index.
     */
    public DnsManager() {
        HOSTS.add("https://domain01.provider01.example/cloudconf/confs");
        HOSTS.add("https://domain02.provider01.example/cloudconf/confs");
        HOSTS.add("https://domain01.provider02.example/cloudconf/confs");
        HOSTS.add("https://domain01.provider03.example/cloudconf/confs");
        HOSTS.add("https://domain03.provider01.example/cloudconf/confs");
        HOSTS.add("https://domain02.provider02.example/cloudconf/confs");
        HOSTS.add("https://domain02.provider03.example/cloudconf/confs");
        HOSTS.add("https://domain03.provider03.example/cloudconf/confs");
        HOSTS.add("https://domain03.provider02.example/cloudconf/confs");
        HOSTS.add("https://domain04.provider01.example/cloudconf/confs");
    }

    /**
     * Lazily creates the single shared manager, with a second null check inside the lock so that
     * two racing callers build only one instance.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            synchronized (DnsManager.class) {
                if (instance == null) {
                    instance = new DnsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Tests the url's host against the values of hostMap, that is, the chosen addresses, so it
     * reports whether a url already points at an address from the config.
     */
    public boolean isMappedHost(String url) {
        if (!TextUtils.isEmpty(url) && hostMap != null) {
            Uri parse = Uri.parse(url);
            String host = parse.getHost();
            if (!TextUtils.isEmpty(host) && hostMap.containsValue(host)) {
                return true;
            }
        }
        return false;
    }

    public String mapHostUrl(String url) {
        if (!TextUtils.isEmpty(url) && hostMap != null && hostMap.size() != 0) {
            Uri parse = Uri.parse(url);
            String host = parse.getHost();
            String newUrl = null;
            if (!TextUtils.isEmpty(host) && hostMap.containsKey(host)) {
                String ip = hostMap.get(host);
                if (!TextUtils.isEmpty(ip)) {
                    // String.replace swaps every occurrence of the host text, including any in the
                    // path or query.
                    newUrl = url.replace(host, ip);
                    LOG.e(newUrl);
                }
            }
            if (!TextUtils.isEmpty(newUrl)) {
                url = newUrl;
            }
        }
        return url;
    }

    // Replaces a redirected address in the url with the original host it belongs to
    public String restoreHost(String url, String name) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(name) && config != null) {
            ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> serviceHosts = config.serviceHosts;
            if (serviceHosts != null && serviceHosts.size() != 0) {
                Uri parse = Uri.parse(url);
                String urlHost = parse.getHost();
                // Each service name maps to a table from a configured host to its list of
                // alternatives; the first alternative equal to the url's host decides which key
                // host is written back.
                if (config.serviceHosts.containsKey(name)) {
                    ConcurrentHashMap<String, CopyOnWriteArrayList<String>> nameValue = config.serviceHosts.get(name);
                    for (String host : nameValue.keySet()) {
                        CopyOnWriteArrayList<String> hostList = nameValue.get(host);
                        if (hostList != null) {
                            for (int i = 0; i < hostList.size(); i++) {
                                if (urlHost.equals(hostList.get(i))) {
                                    return url.replace(urlHost, host);
                                }
                            }
                        }
                    }
                }
            }
        }
        return url;
    }

    // Replaces host[:port] of the url with the index-th alternative configured for it
    public String getRedirectUrl(String url, String name, int index) {
        // Only alternatives 0 to 2 can be chosen; a larger index leaves the url unchanged.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(name) && index <= 2 && config != null) {
            ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> serviceHosts = config.serviceHosts;
            if (serviceHosts != null && serviceHosts.size() != 0) {

                Uri parse = Uri.parse(url);
                String urlHost = parse.getHost();
                int port = parse.getPort();
                if (port != -1) {
                    urlHost += (":" + port);
                }
                String redirectUrl = null;
                if (!TextUtils.isEmpty(urlHost) && config.serviceHosts.containsKey(name)) {
                    ConcurrentHashMap<String, CopyOnWriteArrayList<String>> nameValue = config.serviceHosts.get(name);
                    if (nameValue != null && nameValue.containsKey(urlHost)) {

                        CopyOnWriteArrayList<String> hostList = nameValue.get(urlHost);
                        // When the list has fewer than index + 1 entries, redirectUrl stays null
                        // and the original url is returned.
                        if (hostList != null && hostList.size() >= index + 1) {
                            String ip = hostList.get(index);
                            if (!TextUtils.isEmpty(ip)) {
                                redirectUrl = url.replace(urlHost, ip);
                            }
                        }

                    }
                }
                if (!TextUtils.isEmpty(redirectUrl)) {
                    url = redirectUrl;
                }
            }
        }
        return url;
    }

    public String getHostAndPort(String url) {
        try {
            Uri parse = Uri.parse(url);
            int port = parse.getPort();
            // Both the absent-port value -1 and zero leave the result as the bare host.
            if (port > 0) {
                return parse.getHost() + ":" + port;
            } else {
                return parse.getHost();
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * Reverse lookup from an address to the service name mapped to it, returning the input when
     * none matches; if several services share the address, whichever key iteration reaches first
     * wins.
     */
    public String getServiceNameForHost(String host) {
        if (!TextUtils.isEmpty(host) && hostMap != null) {
            // containsValue is an exact, case-sensitive gate, so the case-insensitive loop below
            // runs only when an exact match exists.
            if (hostMap.containsValue(host)) {
                for (String key : hostMap.keySet()) {
                    String value = hostMap.get(key);
                    if (host.equalsIgnoreCase(value)) {
                        return key;
                    }
                }
            }
        }
        return host;
    }

    /**
     * Starts the config check only when the current process's name equals the package name.
     */
    public void startIfMainProcess() {
        try {
            ActivityManager am = ((ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
            String mainProcessName = IreaderApplication.getInstance().getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                // A process whose pid is not in the list does not stop the check.
                if (info.pid == myPid && !info.processName.equals(mainProcessName)) {
                    LOG.d("not UI or norrevo process... " + mainProcessName);
                    return;
                }
            }
        } catch (Throwable throwable) {
            LOG.e(" get process info::", throwable);
        }
        // Reached both when the process check passes and when reading process info throws, so a
        // failed lookup still starts the check.
        new SingleThreadTask(new DnsCheckTask()).post();
    }

    public DnsConfig getConfig() {
        return config;
    }

    public class DnsCheckTask implements Runnable {

        @Override
        public void run() {
            LOG.v("startCheck");
            // Resets the counter shared by all callbacks of one check, so each new check gets its
            // full set of retries.
            retryCount = 0;
            fetchConfig(pickRandomIndex(HOSTS.size()));
        }
    }

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    // Requests the config; on failure moves on to the next config host up to MAX_RETRY_COUNT times
    private void fetchConfig(final int index) {
        String rd = UUID.randomUUID().toString();

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int i, Object obj) {
                // Only a finished string body is parsed; if parsing yields null, the previous
                // config and hostMap are kept.
                if (i == PluginRely.HTTP_EVENT_ON_FINISH_STRING && obj instanceof String) {
                    DnsConfig dnsConfig = ConfigParser.parse((String) obj);
                    if (dnsConfig != null) {
                        config = dnsConfig;
                        hostMap = new ConcurrentHashMap<>();
                        for (String serviceName : config.services.keySet()) {
                            DnsConfig.DnsServiceEntry dnsServiceEntry = config.services.get(serviceName);
                            // Only entries whose status is 0 and that list at least one address go
                            // into hostMap; any other service gets no mapping.
                            if (dnsServiceEntry != null && dnsServiceEntry.status == 0) {
                                if (dnsServiceEntry.ips != null && dnsServiceEntry.ips.size() > 0) {
                                    // Picks one of the service's addresses at random, so different
                                    // clients spread across them, and the pick lasts until the
                                    // next successful fetch.
                                    String ip = dnsServiceEntry.ips.get(pickRandomIndex(dnsServiceEntry.ips.size()));
                                    if (!TextUtils.isEmpty(ip)) {
                                        hostMap.put(serviceName, ip);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (i == PluginRely.HTTP_EVENT_ON_ERROR) {
                        if (retryCount < MAX_RETRY_COUNT) {
                            retryCount++;
                            // Retries recursively from inside the error callback; retryCount is
                            // checked before increment, so the retries stop once it reaches
                            // MAX_RETRY_COUNT.
                            fetchConfig(index + 1);
                        }
                    }
                }
            }
        });
        // The modulo wraps retries past the end of the list; with ten hosts and a start index of
        // 8, the requests go to hosts 8, 9, 0 and 1.
        String host = HOSTS.get(index % HOSTS.size());
        // A fresh UUID per request makes every url unique, alongside the client id and app
        // version.
        String url = host + "?random=" + rd + "&p2=" + Device.CLIENT_ID + "&p3=" + Device.APP_UPDATE_VERSION;
        httpChannel.setRequestType(0);
        httpChannel.getUrlString(url);
    }

    /**
     * Endpoints that serve the config, filled by the constructor.
     */
    public ArrayList<String> HOSTS = new ArrayList<>();

    /**
     * Math.random lies in [0, 1), so the result runs from 0 to max - 1; for example max 10 with
     * random 0.37 gives 3.
     */
    private int pickRandomIndex(int max) {
        double random = Math.random();
        return (int) (random * max);
    }

    /**
     * Shared by the whole retry chain of a check and reset by DnsCheckTask.run.
     */
    public int retryCount = 0;

}
