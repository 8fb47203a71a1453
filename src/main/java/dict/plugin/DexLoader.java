package dict.plugin;

import java.util.ArrayList;

/**
 * The class loader of one plugin package: loads its classes and native libraries, the latter
 * also under the names PluginUtil.getFinalSoName gives them for this plugin.
 */
public class DexLoader extends MultiDexClassLoader {

    /** The plugin's id. */
    public final String name;
    /** The plugin's main class, from its manifest. */
    public final String mainClass;

    public DexLoader(String dexPath, String optimizedDir, String libraryPath, String pluginId, String className, ClassLoader parent) {
        super(dexPath, optimizedDir, libraryPath, newLibNames(pluginId), parent);
        this.name = pluginId;
        this.mainClass = className;
        // The plugin's classes are defined by this loader.
        targetLoader = this;
    }

    private static ArrayList<String> newLibNames(String pluginId) {
        ArrayList<String> names = new ArrayList<>();
        names.add(pluginId);
        return names;
    }

    public String getName() {
        return name;
    }
}
