package web;

import android.app.Activity;

import com.torbedor.iReader.app.URL;

import app.plugin.PageRouter;

/**
 * Opens a web page from an activity, with the client's parameters when asked.
 */
public class WebLauncher {

    public static boolean openUrl(Activity activity, String url, boolean appendParams) {
        return PageRouter.openUrl(activity, appendParams ? URL.appendURLParam(url) : url, null);
    }
}
