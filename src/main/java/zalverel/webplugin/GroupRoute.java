/*
 * Matches group detail URLs to the CircleDetailFragment plugin page, with pattern 1 as the only
 * match, while isEnabled reports this route as disabled.
 */
package zalverel.webplugin;

import android.net.Uri;

import app.plugin.PluginRouter;

/**
 * 圈子详情插件页路由
 */
public class GroupRoute extends PluginRoute {
    public static final String pluginId = "pluginwebdiff_group";

    @Override
    public String getPluginId() {
        return pluginId;
    }

    @Override
    public int matchUrl(String urlOrigin, Uri uri) {
        // Version codes below 650 never match.
        int appVersionCode = PluginRouter.getAppVersionCode();
        if (appVersionCode < 650) {
            return 0;
        }

        // Only the Group.Show and Sns_Group.Show actions qualify. Ids starting with assn_ (written
        // as id or Id) and links with from=dtopic are excluded, and everything else returns
        // pattern 1.
        if (!(urlOrigin.contains("ca=Group.Show") || urlOrigin.contains("ca=Sns_Group.Show"))) {
            return 0;
        }

        if (urlOrigin.contains("id=assn_") || urlOrigin.contains("Id=assn_")) {
            return 0;
        }

        if(urlOrigin.contains("from=dtopic")){
            return 0;
        }

        return 1;
    }

    @Override
    public String[] getPluginInfo(String urlOrigin, Uri uri, int matchPattern) {
        return new String[]{pluginId, getVersionLimit(), "CircleDetailFragment", ""};
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
