package com.torbedor.iReader.plugin.dync;

import android.os.Bundle;

/**
 * A plugin page that a url leads to: the plugin, the version it needs, the page and its arguments.
 */
public class PluginHolder {
    public String mPluginId;
    public double mPluginVersion;
    public String mPageName;
    public String mExtra;
    public Bundle bundle;
    public boolean mIsInstalled;
}
