/*
 * Route for the main module, identified as "main". matchUrl always returns 0. getPluginInfo and
 * buildBundle handle only pattern 1, which goes to WebFragment with a fixed url and the title
 * hidden.
 */
package zalverel.webplugin;

import android.net.Uri;
import android.os.Bundle;

/**
 * 主模块的插件页路由
 */
public class MainRoute extends PluginRoute {
    @Override
    public String getPluginId() {
        return "main";
    }

    @Override
    public int matchUrl(String urlOrigin, Uri uri) {
        String path = uri.getPath();
        //目标FragmentClass Name
        String targetFragmentClassName = path.length() > 0 ? path.substring(1) : path;
        if (targetFragmentClassName.equals("com.torbedor.iReader.ui.fragment.DiscoverFragment")) {
            // 目前不处理发现页的跳转
        }
        return 0;
    }

    @Override
    public String[] getPluginInfo(String urlOrigin, Uri uri, int matchPattern) {
        switch (matchPattern) {
            case 1:
                //跳转到WebFragment
                return new String[]{"main", getVersionLimit(), "com.torbedor.iReader.ui.fragment.WebFragment", ""};
        }
        return null;
    }

    @Override
    public Bundle buildBundle(String urlOrigin, Uri uri, Bundle originBundle, int matchPattern) {
        // A bundle from the caller is filled in place, so its existing keys stay. Any pattern
        // other than 1 returns null, which createHolder stores as the holder's bundle.
        Bundle bundle = originBundle == null ? new Bundle() : originBundle;
        switch (matchPattern) {
            case 1:
                //跳转到WebFragment
                bundle.putString("url", "https://www.baidu.com");
                bundle.putBoolean("isShowTitle", false); // 不显示标题
                return bundle;
        }
        return null;
    }
}
