/*
 * Switches an http URL to https when its host appears in the enabled host rule of DnsManager's
 * current configuration. Input that StringUtils.isNullString flags gives null. javascript URLs,
 * unparsable URLs, unlisted hosts and a missing, disabled or empty rule leave the URL unchanged.
 */
package zalverel.http2;

import zalverel.config.DnsConfig;
import app.crypto.DnsManager;
import app.util2.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlHelper {

    public UrlHelper() {
        // Throwing keeps the utility class from being instantiated.
        throw new AssertionError();
    }

    public static String rewriteToHttps(String url) {
        if (StringUtils.isNullString(url)) {
            return null;
        }

        if (url.startsWith("javascript")) {
            return url;
        }

        DnsConfig dnsConfig = DnsManager.getInstance().getConfig();
        if (dnsConfig == null || dnsConfig.hostRule == null
                || !dnsConfig.hostRule.enabled
                || dnsConfig.hostRule.hosts == null
                || dnsConfig.hostRule.hosts.isEmpty()) {
            return url;
        }

        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return url;
        }
        String host = u.getHost();
        if (!dnsConfig.hostRule.hosts.contains(host)) {
            return url;
        }

        String oldValue = null;
        String newValue = null;
        if (url.startsWith("http")) {
            oldValue = "http";
            newValue = "https";
        }

        if (url.startsWith("HTTP")) {
            oldValue = "HTTP";
            newValue = "HTTPS";
        }

        if (oldValue != null && !url.startsWith(newValue)) {
            url = url.replaceFirst(oldValue, "https");
        }

        return url;
    }
}
