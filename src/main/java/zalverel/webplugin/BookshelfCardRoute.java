/*
 * Bookshelf card route whose matchUrl always returns 0, so URL matching never selects it, though
 * it still describes a DigestFragment page.
 */
package zalverel.webplugin;

import android.net.Uri;

/**
 * 书架卡片插件页路由，目前不匹配任何url
 */
public class BookshelfCardRoute extends PluginRoute {
    public static final String pluginId = "pluginwebdiff_bookshelfcard";

    @Override
    public String getPluginId() {
        return pluginId;
    }

    @Override
    public int matchUrl(String urlOrigin, Uri uri) {
        return 0;//关闭匹配入口
    }

    /**
     * Returns DigestFragment info for any pattern, so a holder can still be built if this route is
     * used directly.
     */
    @Override
    public String[] getPluginInfo(String urlOrigin, Uri uri, int matchPattern) {
        return new String[]{pluginId, getVersionLimit(), "DigestFragment", ""};
    }
}
