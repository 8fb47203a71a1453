package com.torbedor.iReader.plugin;

/**
 * A plugin of the program, by its id (which is also its file name): installs from the
 * downloaded package, tells its installed version and removes itself.
 */
public abstract class AbsPlugin {

    public static final int TYPE_PLUGIN = 0;
    public static final int TYPE_PDF = 1;
    public static final int TYPE_TTS = 2;
    public static final int TYPE_DICT = 3;
    /**
     * An application package that the system installer installs, on the user's word.
     */
    public static final int TYPE_APK = 4;
    public static final int TYPE_WEB = 5;

    public final String pluginId;
    public final String pluginName;

    /**
     * The subfolder of the install in progress (see PluginUtil).
     */
    public String tempDir;

    public AbsPlugin(String pluginName) {
        this.pluginName = pluginName;
        this.pluginId = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public int getType() {
        if (pluginId == null) {
            return TYPE_PLUGIN;
        }
        if (pluginId.endsWith("_pdf")) {
            return TYPE_PDF;
        } else if ("plugin_office".equals(pluginId)) {
            return TYPE_APK;
        } else if (PluginUtil.isWebPlugin(pluginId)) {
            return TYPE_WEB;
        } else if ("plugin_tts".equals(pluginId)) {
            return TYPE_TTS;
        } else if (pluginId.startsWith("plugin_dict")) {
            return TYPE_DICT;
        }
        return TYPE_PLUGIN;
    }

    /**
     * Installs the downloaded package; true when the plugin is ready afterwards.
     */
    public abstract boolean install();

    public abstract boolean uninstall();

    /**
     * Version of the installed plugin, 0 when none is.
     */
    public abstract double getCurrVersion();

    public abstract boolean hasUpdate(double newVersion);

    /**
     * Whether the plugin is installed, at least in version latestVer when that is above 0;
     * isReDownload checks the files of a fresh install.
     */
    public abstract boolean isInstall(double latestVer, boolean isReDownload);
}
