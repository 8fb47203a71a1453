/*
 * Search route that never matches a URL and returns no plugin info, so no holder can be built from
 * it.
 */
package zalverel.webplugin;

import android.net.Uri;

/**
 * 搜索插件页路由，目前不匹配任何url
 */
public class SearchRoute extends PluginRoute {
    public static final String pluginId = "pluginweb_search";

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
        return null;
    }
}
