package navigation;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import app.plugin.PageRouter;

/**
 * Opens an app web page (with the client's parameters) from the current activity.
 */
public class UrlOpener {

    public static boolean openUrl(String url) {
        return PageRouter.openUrl(APP.getCurrActivity(), URL.appendURLParam(url), null);
    }
}
