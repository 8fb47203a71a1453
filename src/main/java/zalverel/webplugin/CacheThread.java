package zalverel.webplugin;

import android.net.Uri;

/**
 * Route of the bookstore plugin (pluginwebdiff_bookstore). It claims no web url; a plugin url of
 * its BookStoreFragment page is handed to it by PluginRouter and gets the bookstore page.
 */
public class CacheThread extends PluginRoute {
    public static final String pluginId = "pluginwebdiff_bookstore";
    public static final String PAGE_BOOKSTORE = "BookStoreFragment";

    @Override
    public String getPluginId() {
        return pluginId;
    }

    @Override
    public int matchUrl(String urlOrigin, Uri uri) {
        return 0;
    }

    @Override
    public String[] getPluginInfo(String urlOrigin, Uri uri, int matchPattern) {
        return new String[]{pluginId, getVersionLimit(), PAGE_BOOKSTORE, ""};
    }
}
