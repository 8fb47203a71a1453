package zalverel.webplugin;

import android.net.Uri;

/**
 * Route of the social plugin (pluginwebdiff_social, the drift bottle pages). It matches no url;
 * it gives the plugin's urls their version limit.
 */
public class AbstractReportTask extends PluginRoute {
    public static final String pluginId = "pluginwebdiff_social";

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
