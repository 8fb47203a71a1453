package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;

import java.util.concurrent.ConcurrentHashMap;

import app.plugin.PageRouter;
import dict.plugin.ApkPlugin;
import dict.plugin.DictPlugin;
import dict.plugin.DictPluginInstaller;
import dict.plugin.DiffPluginInstaller;
import dict.plugin.Plugin2;
import dict.plugin.PluginInstaller;

/**
 * Makes the plugin object of an id, one per id, and opens the search plugin.
 */
public class PluginFactory {

    public static final String SEARCH_PLUGIN_URL = "plugin://pluginweb_search/SearchFragment";

    private static final ConcurrentHashMap<String, AbsPlugin> sPlugins = new ConcurrentHashMap<>();

    public static AbsPlugin createPlugin(String pluginId) {
        AbsPlugin plugin = sPlugins.get(pluginId);
        if (plugin == null) {
            plugin = newPlugin(pluginId);
            AbsPlugin old = sPlugins.putIfAbsent(pluginId, plugin);
            if (old != null) {
                plugin = old;
            }
        }
        return plugin;
    }

    private static AbsPlugin newPlugin(String pluginId) {
        if ("plugin_dict2".equals(pluginId)) {
            return new DictPlugin(pluginId);
        } else if ("plugin_dict".equals(pluginId)) {
            return new DictPluginInstaller(pluginId);
        } else if ("plugin_office".equals(pluginId)) {
            return new ApkPlugin(pluginId);
        } else if (pluginId.startsWith("pluginwebdiff_")) {
            return new DiffPluginInstaller(pluginId);
        } else if (pluginId.startsWith("pluginweb_")) {
            return new Plugin2(pluginId);
        }
        return new PluginInstaller(pluginId);
    }

    public static void launchSearchPlugin(Context context, int from) {
        launchSearchPlugin(context, new Bundle(), from);
    }

    /**
     * Opens the search with hint shown in its empty box.
     */
    public static void launchSearchPlugin(Context context, int from, String hint) {
        Bundle bundle = new Bundle();
        bundle.putString("hint", hint);
        launchSearchPlugin(context, bundle, from);
    }

    /**
     * Opens the search for keyWord.
     */
    public static void launchSearchPlugin(Context context, String keyWord, int from) {
        Bundle bundle = new Bundle();
        bundle.putString("keyWord", keyWord);
        launchSearchPlugin(context, bundle, from);
    }

    /**
     * Opens the search with the page detail a link gave, and hint.
     */
    public static void launchSearchPlugin(Context context, String detail, int from, String hint) {
        Bundle bundle = new Bundle();
        bundle.putString("detail", detail);
        bundle.putString("hint", hint);
        launchSearchPlugin(context, bundle, from);
    }

    /**
     * Opens the search plugin's page with args; from tells the page which entry opened it.
     */
    public static void launchSearchPlugin(Context context, Bundle args, int from) {
        Bundle bundle = args == null ? new Bundle() : args;
        bundle.putInt("from", from);
        Activity activity = context instanceof Activity ? (Activity) context : APP.getCurrActivity();
        if (activity != null) {
            PageRouter.openUrl(activity, SEARCH_PLUGIN_URL, bundle);
        }
    }
}
