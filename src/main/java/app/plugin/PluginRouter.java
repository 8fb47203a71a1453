/*
 * Maps a URL either to a PluginHolder describing a plugin page to open, or to a four-element
 * String array of plugin id, version, page name and an extra field. The routes registered in the
 * static block are scanned in list order, and the first whose matchUrl returns a positive priority
 * wins. A plugin-scheme URL that no route claims is decoded straight from the URI: the authority
 * is the plugin id, the port is the version, and the path without its leading slash is the page
 * name. Both decoding methods share the same special cases for the readClub detail key and the
 * bookstore diff page.
 */
package app.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginHolder;
import com.torbedor.iReader.tools.LOG;

import zalverel.webplugin.AbstractReportTask;
import zalverel.webplugin.BookDetailRoute;
import zalverel.webplugin.BookshelfCardRoute;
import zalverel.webplugin.BookstoreDiffRoute;
import zalverel.webplugin.CacheThread;
import zalverel.webplugin.GroupRoute;
import zalverel.webplugin.MainRoute;
import zalverel.webplugin.PluginRoute;
import zalverel.webplugin.SearchRoute;

import java.util.ArrayList;

/**
 * 插件路由分发器：根据 URL 查找匹配的插件 handler，构建 PluginHolder 或解析页面信息。
 * handler 列表由静态初始化器注册。
 */
public final class PluginRouter {

    /**
     * Public and mutable, filled only by the static initializer; list order is match order for
     * resolveHolder and parseWebUrl, and the first positive match wins.
     */
    public static final ArrayList<PluginRoute> handlers = new ArrayList<>();

    @Deprecated
    public static final int LEGACY_TYPE = 0;
    public static final int MAX_PRIORITY = Integer.MAX_VALUE;
    public static final String KEY_PLUGIN_VERSION = "plugin_version";

    public static final String SCHEME_PLUGIN = "plugin";
    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_PAGE = "page";

    static {
        // Registration order decides matching, so MainRoute, added last, is asked only after every
        // earlier route has returned a priority of zero or less.
        handlers.add(new BookshelfCardRoute());
        handlers.add(new BookDetailRoute());
        handlers.add(new GroupRoute());
        handlers.add(new CacheThread());
        handlers.add(new BookstoreDiffRoute());
        handlers.add(new SearchRoute());
        handlers.add(new AbstractReportTask());
        handlers.add(new MainRoute());
    }

    /**
     * Returns null for an empty url, a null uri, or when no route reports a positive priority;
     * otherwise the first matching route builds the holder using the priority it just returned.
     */
    public static PluginHolder resolveHolder(String url, Uri uri, Bundle bundle) {
        if (!TextUtils.isEmpty(url) && uri != null) {
            for (PluginRoute route : handlers) {
                int priority = route.matchUrl(url, uri);
                if (priority > 0) {
                    return route.createHolder(url, uri, bundle, priority);
                }
            }
        }
        return null;
    }

    public static PluginHolder buildPluginHolder(String url, Uri uri, Bundle bundle) {
        try {
            String pluginId = uri.getAuthority();
            // getPort returns -1 when the URI carries no port, so type is positive only when a
            // positive port is written explicitly.
            int type = uri.getPort();
            String path = uri.getPath();
            String clubKey = uri.getQueryParameter("key");
            String pageName = "";
            if (path.length() > 0) {
                // Drops the leading slash, so "/BookStoreFragment" becomes "BookStoreFragment"; an
                // empty path leaves the page name empty.
                pageName = path.substring(1, path.length());
            }
            PluginRoute route = null;
            for (PluginRoute r : handlers) {
                if (r.getPluginId().equals(pluginId)) { route = r; break; }
            }
            // Version precedence is explicit port, then the version limit of the route whose id
            // equals the authority, then LEGACY_TYPE; with no port and no such route the string is
            // "0", parsed to 0.0.
            String versionStr = type > 0 ? String.valueOf(type) : (route != null ? route.getVersionLimit() : String.valueOf(LEGACY_TYPE));
            double version = Double.parseDouble(versionStr);
            // getAppVersionCode returns -1 when it cannot read the version, which fails this test;
            // when it passes, the key parameter forces ClubDetailFragment whatever the path says.
            if (getAppVersionCode() >= 660 && "ch_readClub_detail".equals(clubKey)) {
                PluginHolder holder = new PluginHolder();
                holder.mPluginId = pluginId;
                holder.mPluginVersion = version;
                holder.mPageName = "ClubDetailFragment";
                holder.bundle = bundle;
                return holder;
            } else if (route != null && route.getPluginId().equals("pluginwebdiff_bookstore")
                    && "BookStoreFragment".equals(pageName)) {
                // The route builds the holder itself, with matchUrl called again to get the
                // priority; that value is passed on unchecked, so it may be zero or negative here.
                return route.createHolder(url, uri, bundle, route.matchUrl(url, uri));
            } else {
                PluginHolder holder = new PluginHolder();
                holder.mPluginId = pluginId;
                holder.mPluginVersion = version;
                holder.mPageName = pageName;
                holder.bundle = bundle;
                return holder;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return null;
        }
    }

    /**
     * Routes are tried first; the direct URI decoding is a fallback only for the plugin scheme, so
     * an http or https URL that no route claims gives null.
     */
    public static PluginHolder parseHolder(String url, Bundle bundle) {
        if (TextUtils.isEmpty(url)) return null;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            PluginHolder holder = resolveHolder(url, uri, bundle);
            if (holder == null && SCHEME_PLUGIN.equalsIgnoreCase(scheme)) {
                holder = buildPluginHolder(url, uri, bundle);
            }
            return holder;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * Collects, in registration order, the ids of the routes whose isEnabled returns true.
     */
    public static ArrayList<String> getHandlerNames() {
        ArrayList<String> names = new ArrayList<>();
        for (PluginRoute r : handlers) {
            if (r.isEnabled()) names.add(r.getPluginId());
        }
        return names;
    }

    /**
     * Same decoding as buildPluginHolder, but the version stays a string and is never parsed. The
     * fourth element is "" for the club detail case and null in the default case.
     */
    public static String[] parsePluginUrl(String url, Uri uri) {
        try {
            String pluginId = uri.getAuthority();
            int type = uri.getPort();
            String path = uri.getPath();
            String clubKey = uri.getQueryParameter("key");
            String pageName = "";
            if (path.length() > 0) {
                pageName = path.substring(1, path.length());
            }
            PluginRoute route = null;
            for (PluginRoute r : handlers) {
                if (r.getPluginId().equals(pluginId)) { route = r; break; }
            }
            String versionStr = type > 0 ? String.valueOf(type) : (route != null ? route.getVersionLimit() : String.valueOf(LEGACY_TYPE));
            if (getAppVersionCode() >= 660 && "ch_readClub_detail".equals(clubKey)) {
                return new String[]{pluginId, versionStr, "ClubDetailFragment", ""};
            } else if (route != null && route.getPluginId().equals("pluginwebdiff_bookstore")
                    && "BookStoreFragment".equals(pageName)) {
                return route.getPluginInfo(url, uri, route.matchUrl(url, uri));
            } else {
                return new String[]{pluginId, versionStr, pageName, null};
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * Dispatches on the scheme, compared case-insensitively; a null or unrecognised scheme gives
     * null, as does a parse failure, which is logged.
     */
    public static String[] parseUrl(String url) {
        if (TextUtils.isEmpty(url)) return null;
        Uri uri;
        String scheme;
        try {
            uri = Uri.parse(url);
            scheme = uri.getScheme();
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return null;
        }
        if (SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
            return parseWebUrl(url, uri);
        } else if (SCHEME_PLUGIN.equalsIgnoreCase(scheme)) {
            return parsePluginUrl(url, uri);
        } else if (SCHEME_PAGE.equalsIgnoreCase(scheme)) {
            return parsePageUrl(url, uri);
        }
        return null;
    }

    /**
     * Reads versionCode from the package manager for the app's own package; returns -1 when no app
     * context exists or the lookup throws.
     */
    public static int getAppVersionCode() {
        Context context = PluginRely.getAppContext();
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return info.versionCode;
            } catch (Exception e) {
                LOG.E("iReader_log", "Could not get versionCode:" + e);
            }
        }
        return -1;
    }

    public static String[] parsePageUrl(String url, Uri uri) {
        String path = uri.getPath();
        if (path.length() > 0) path.substring(1, path.length());
        return null;
    }

    /**
     * The first route reporting a positive priority supplies the info array; null when none does.
     */
    public static String[] parseWebUrl(String url, Uri uri) {
        for (PluginRoute r : handlers) {
            int priority = r.matchUrl(url, uri);
            if (priority > 0) return r.getPluginInfo(url, uri, priority);
        }
        return null;
    }
}
