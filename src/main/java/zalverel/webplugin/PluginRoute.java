/*
 * Base class for routes that send a URL to a plugin page. A caller gets a pattern from matchUrl
 * and passes it to createHolder, which asks getPluginInfo for the four-part info and buildBundle
 * for the arguments, then packs both into a PluginHolder. The subclasses here use 0 to mean no
 * match.
 */
package zalverel.webplugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.dync.PluginHolder;

import app.plugin.PluginRouter;

public abstract class PluginRoute {
    /***
     * 构建页面holder
     *
     * @param matchPattern matchUrl返回的匹配类型
     * @return 插件信息无效时返回null
     */
    public PluginHolder createHolder(String urlOrigin, Uri uri, Bundle originBundle, int matchPattern) {
        // A null array, or one of any length other than four, yields null.
        String[] infos = getPluginInfo(urlOrigin, uri, matchPattern);
        if (infos != null && infos.length == 4) {
            PluginHolder holder = new PluginHolder();
            holder.mPluginId = infos[0];
            // The version entry must be numeric text, because Double.parseDouble throws on
            // anything else; getVersionLimit supplies "0" or the largest int.
            holder.mPluginVersion = Double.parseDouble(infos[1]);
            holder.mPageName = infos[2];
            holder.mExtra = infos[3];
            holder.bundle = buildBundle(urlOrigin, uri, originBundle, matchPattern);
            return holder;
        }
        return null;
    }

    public abstract String getPluginId();

    /**
     * 判断url是否需要由插件页面处理，返回匹配类型，供getPluginInfo和buildBundle使用
     */
    public abstract int matchUrl(String urlOrigin, Uri uri);

    /**
     * 获取插件信息，如果无法获取，返回null
     *
     * @return 返回字符串数组 {pluginId, pluginVersion, pageName, extra}
     */
    public abstract String[] getPluginInfo(String urlOrigin, Uri uri, int matchPattern);


    /**
     * 构造后续fragment需要额处理的参数，放进bundle中
     *
     * @return 返回Bundle
     */
    public Bundle buildBundle(String urlOrigin, Uri uri, Bundle originBundle, int matchPattern) {
        // By default the caller's bundle is passed through unchanged, even when it is null.
        return originBundle;
    }

    public boolean isEnabled() {
        return true;
    }

    public String getVersionLimit() {
        // Version codes below 700 give "0"; 700 and above give "2147483647".
        int appVersionCode = PluginRouter.getAppVersionCode();
        return String.valueOf((appVersionCode < 700) ? 0 : Integer.MAX_VALUE);
    }
}
