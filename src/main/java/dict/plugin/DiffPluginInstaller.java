/*
 * Extends the base install so that a successful installPlugin also loads the installed plugin
 * through PluginManager.loadDiffPlugin; the base result is returned unchanged.
 */
package dict.plugin;

import com.torbedor.iReader.plugin.PluginManager;

/**
 * 差分
 * DiffPluginInstaller
 */
public class DiffPluginInstaller extends Plugin2 {

	public DiffPluginInstaller(String pluginName) {
		super(pluginName);
	}

    @Override
	public boolean installPlugin() {
        boolean install = super.installPlugin();
        if(install){
            PluginManager.loadDiffPlugin(pluginName);
        }
		return install;
	}
}
