/*
 * Bookstore route that reports itself enabled but never matches a URL and returns no plugin info,
 * so createHolder on it always yields null.
 */
package zalverel.webplugin;

import android.net.Uri;

/**
 * 书城插件页路由，目前不匹配任何url
 */
public class BookstoreDiffRoute extends PluginRoute {
    public static final String pluginId = "pluginwebdiff_bookstore2";

    @Override
    public String getPluginId() {
        return pluginId;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int matchUrl(String urlOrigin, Uri uri) {
        return 0;
    }

    @Override
    public String[] getPluginInfo(String urlOrigin, Uri uri, int matchPattern) {
        return null;
    }
}
