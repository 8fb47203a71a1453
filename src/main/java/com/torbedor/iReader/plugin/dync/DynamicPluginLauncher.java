package com.torbedor.iReader.plugin.dync;

import android.app.Activity;
import android.os.Bundle;

import app.plugin.PageRouter;

/**
 * Opens the page of a plugin url (plugin://id/Page), installing the plugin first when needed.
 */
public class DynamicPluginLauncher {

    /**
     * requestCode -1 asks for no result; newActivity opens the page in an activity of its own.
     */
    public static boolean startPluginFragment(Activity activity, String url, Bundle args, int requestCode, boolean newActivity) {
        if (activity == null) {
            return false;
        }
        return PageRouter.openUrlWebOption(activity, url, args, requestCode, newActivity);
    }
}
