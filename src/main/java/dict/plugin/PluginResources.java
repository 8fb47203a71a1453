package dict.plugin;

import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * The application's resources once plugins are loaded: an AssetManager that also holds the
 * plugins' packages, with the application's own AssetManager kept beside it.
 */
public class PluginResources extends Resources {

    public final AssetManager orgAssets;

    /** pluginAssets holds the application's and the plugins' packages; org are the resources before. */
    public PluginResources(AssetManager pluginAssets, Resources org) {
        super(pluginAssets, org.getDisplayMetrics(), org.getConfiguration());
        this.orgAssets = org.getAssets();
    }

    /** The application's own AssetManager. */
    public AssetManager getOrgAssets() {
        return orgAssets;
    }
}
