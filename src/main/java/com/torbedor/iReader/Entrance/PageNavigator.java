package com.torbedor.iReader.Entrance;

import android.app.Activity;

import com.torbedor.iReader.app.URL;

import app.plugin.PageRouter;

/**
 * Opens an app page or web page by its address.
 */
public class PageNavigator {

    /**
     * appendParams adds the client's parameters to url; newActivity opens it in an activity of its
     * own.
     */
    public static boolean openUrl(Activity activity, String url, boolean appendParams, boolean newActivity) {
        if (activity == null || url == null) {
            return false;
        }
        return PageRouter.openUrlWebOption(activity, appendParams ? URL.appendURLParam(url) : url, null, -1,
                newActivity);
    }
}
