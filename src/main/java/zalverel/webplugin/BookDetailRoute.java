/*
 * Routes two kinds of web URL to plugin pages: book.php links whose key starts with 17B go to a
 * book detail page, and user-space links with a user name go to a personal page. matchUrl returns
 * a pattern constant, and getPluginInfo uses it to build the plugin id, version limit, page name
 * and extra string.
 */
package zalverel.webplugin;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import app.plugin.PluginRouter;

/**
 * 书籍详情（book.php且key以17B开头）和个人空间页的插件页路由
 */
public class BookDetailRoute extends PluginRoute {

    public static final String pluginId = "pluginwebdiff_bookdetail";

    private static final int BOOK_DETAIL = 1;

    private static final int PERSONAL_SPACE = 2;

    @Override
    public String getPluginId() {
        return pluginId;
    }

    /**
     * Needs both the User_Space.Index action and a non-empty un parameter, and even then matches
     * only when the app version code is 630 or higher.
     */
    private boolean isUserSpaceUrl(String urlOrigin, Uri uri) {
        String userName = uri.getQueryParameter( "un");
        if (urlOrigin.contains("ca=User_Space.Index") && !TextUtils.isEmpty(userName)) {
            return PluginRouter.getAppVersionCode() >= 630;
        }

        return false;
    }

    private boolean isBookDetailUrl(String urlOrigin, Uri uri) {
        return urlOrigin.contains("book.php") && urlOrigin.contains("key=17B");
    }

    @Override
    public int matchUrl(String urlOrigin, Uri uri) {
        // The book detail test runs first, so a URL that passes both tests goes to the detail
        // page; 0 means no match.
        if (isBookDetailUrl(urlOrigin, uri)) {
            return BOOK_DETAIL;
        }
        if (isUserSpaceUrl(urlOrigin, uri)) {
            return PERSONAL_SPACE;
        }
        return 0;
    }

    @Override
    public String[] getPluginInfo(String urlOrigin, Uri uri, int matchPattern) {
        switch (matchPattern) {
            case BOOK_DETAIL:
                String key = uri.getQueryParameter("key");
                //提取17B后面的部分
                int prefixIndex = key.indexOf("17B") + 3;
                String digitsPart = key.substring(prefixIndex);
                if (!TextUtils.isEmpty(digitsPart) && !"NULL".equalsIgnoreCase(digitsPart)) {
                    return new String[]{pluginId, getVersionLimit(), "BookDetailFragment", ""};
                }
                break;
            case PERSONAL_SPACE:
                // The extra is a JSON object holding the un value under userName, e.g.
                // {"userName":"abc"}.
                JSONObject ja = new JSONObject();
                try {
                    ja.put("userName", uri.getQueryParameter("un"));
                } catch (Exception e) {
                    LOG.e(e);
                }
                return new String[]{pluginId, getVersionLimit(), "PersonalFragment", ja.toString()};
        }
        return null;
    }
}
