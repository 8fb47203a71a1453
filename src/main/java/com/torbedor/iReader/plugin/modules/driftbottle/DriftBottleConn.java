package com.torbedor.iReader.plugin.modules.driftbottle;

import android.app.Activity;

import app.plugin.PageRouter;

/**
 * The drift bottle as the plugins reach it: its pages live in the social plugin.
 */
public class DriftBottleConn {

    public static final String BOTTLE_LIST_URL = "plugin://pluginwebdiff_social/DriftBottleListFragment";

    public boolean openBottleList(Activity activity) {
        return activity != null && PageRouter.openUrlWebOption(activity, BOTTLE_LIST_URL, null, -1, true);
    }
}
