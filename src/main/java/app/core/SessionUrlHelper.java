/*
 * Remembers the session id that each ireader-host URL was last stamped with, and rewrites the
 * URL's session query parameters when the account session no longer matches. attachSession chooses
 * the check: URLs already recorded or on mapped hosts compare their stored id with the current
 * one, while others are rewritten on a pending user switch or when their zysid parameter differs
 * from the account session. After the check, the URL as returned is recorded against the current
 * session id, or against "" when the user is logged out.
 */
package app.core;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import app.crypto.DnsManager;
import app.util2.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class SessionUrlHelper {

    /**
     * Maps a full URL string to the session id it was recorded with; "" means it was recorded
     * without a session.
     */
    public static Map<String, String> sessionByUrl = new HashMap<>();

    public static final String attachSession(String url) {
        try {
            if (StringUtils.isNullString(url)) {
                return "";
            }
            if (URL.isIreaderHost(url)) {
                if (hasUrl(url) || DnsManager.getInstance().isMappedHost(url)) {
                    String urlSessionId = sessionByUrl.get(url);
                    if (TextUtils.isEmpty(urlSessionId)) {
                        urlSessionId = "";
                    }
                    String currentSessionId = currentSessionId();
                    // An empty stored id and an empty current id count as equal, so a URL recorded
                    // while logged out is left alone until a session exists.
                    if (!urlSessionId.equals(currentSessionId)) { // session 变化了
                        APP.setSwitchUser(false);
                        forgetUrl(url);
                        url = replaceSessionParams(url);
                    }
                } else {
                    if (APP.isSwitchUser()) {
                        APP.setSwitchUser(false);
                        forgetUrl(url);
                        url = replaceSessionParams(url);
                    } else if (hasStaleSession(url)) {
                        forgetUrl(url);
                        url = replaceSessionParams(url);
                    }
                }
                // Every ireader-host URL is recorded, rewritten or not, so the map entry matches
                // the session in force after this call.
                recordUrl(url);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        // If an exception is thrown, url is returned as assigned so far, either the input or its
        // rewritten form.
        return url;
    }

    public static String replaceSessionParams(String url) {
        StringBuilder builder = new StringBuilder();
        try {
            int pos = url.indexOf("?");
            int len = url.length();
            builder.append(url.substring(0, pos < 0 ? len : pos));
            builder.append("?");
            builder.append(Account.getInstance().getUrlSessionParams());
            if (pos > 0) {
                String[] kvs = url.substring(pos + 1, len).split("&");
                for (String kv : kvs) {
                    // Matching is by prefix, so any key starting with usr, rgt, zysid or zyeid is
                    // removed; only p1 requires the "=" right after it.
                    if (kv.startsWith("usr") || kv.startsWith("rgt") || kv.startsWith("zysid")
                            || kv.startsWith("zyeid") || kv.startsWith("p1=")) {
                        continue;
                    }
                    builder.append("&").append(kv);
                }
            }
        } catch (Exception ex) {
            // On failure the input URL is returned unchanged.
            builder.setLength(0);
            builder.append(url);
        }
        return builder.toString();
    }

    public static boolean hasUrl(String url) {
        return !TextUtils.isEmpty(url) && sessionByUrl.containsKey(url);
    }

    public static void recordUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String sessionId = currentSessionId();
        if(StringUtils.isNullString(sessionId)) {
            sessionId = "";
        } else {
            boolean loggedIn = Account.getInstance().isLoggedIn();
            // A logged-out account is recorded with "" even if it still reports a session id.
            if(!loggedIn) { // 未登录，则不用 session
                sessionId = "";
            }
        }
        sessionByUrl.put(url, sessionId);
    }

    public static String currentSessionId() {
        return nullToEmpty(Account.getInstance().getSessionId());
    }

    public static String nullToEmpty(String input) {
        return input == null ? "" : input;
    }

    public static final void forgetUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (sessionByUrl != null) {
            sessionByUrl.remove(url);
        }
    }

    public static boolean needsSessionUpdate(String url) {
        if (StringUtils.isNullString(url)) {
            return false;
        }
        String urlSession = sessionByUrl.get(url);
        String currentSession = currentSessionId();
        if (StringUtils.isNullString(urlSession)) urlSession = "";
        // With no current session, any URL still carrying "zysid=" needs an update.
        if (StringUtils.isNullString(currentSession) && url.contains("zysid=")) return true;
        // With a session, an update is needed when the recorded id differs (an unrecorded URL
        // counts as "") or when the URL has no zysid at all.
        if (!TextUtils.isEmpty(currentSession) && (!currentSession.equals(urlSession) || !url.contains("zysid"))) {
            return true;
        }
        return false;
    }

    public static final void clear() {
        if (sessionByUrl != null) {
            sessionByUrl.clear();
        }
    }

    public static boolean hasStaleSession(String url) {
        try {
            // A URL without zysid gives null, which counts as stale whenever the account has a
            // non-null session id; a parse failure counts as not stale.
            String sessionId = Uri.parse(url).getQueryParameter("zysid");
            if (TextUtils.equals(sessionId, Account.getInstance().getSessionId())) {
                return false;
            }
        } catch (Throwable ex) {
            LOG.e(ex);
            return false;
        }
        return true;
    }
}
