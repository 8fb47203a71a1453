/*
 * Inserts itself into an existing class loader chain by rewriting "parent" fields through
 * reflection. The given loader then delegates to this loader, and this loader delegates to that
 * loader's former parent. Each addDexLoader call appends a DexLoader whose parent is that former
 * parent. findClass tries the inherited lookup first and then each DexLoader in the order they
 * were added, returning the first match.
 */
package dict.plugin;

import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

/**
 * 插件ClassLoader，可以加载多个dex
 *
 */
public class PluginClassLoader extends ClassLoader {
    public DexLoader[] dexLoaders;

    // 将自身插入到传入的ClassLoader与其原父ClassLoader之间
    public PluginClassLoader(ClassLoader parent) {
        // This loader's parent must be set before the given loader's field is overwritten; the
        // reverse order would make this loader its own parent.
        Util.setField(this, "parent", parent.getParent());
        Util.setField(parent, "parent", this);
    }


    /**
     * 加载一个dex
     * @param id 插件id
     */
    public void addDexLoader(String id, String odex,String libPath, String apiStamp, HashMap<String, Double> hackDexs) {
        if (dexLoaders == null) dexLoaders = new DexLoader[1];
        else {
            final int length = dexLoaders.length;
            // The array grows by one slot per call and keeps the earlier loaders first, so they
            // are searched first.
            System.arraycopy(dexLoaders, 0, dexLoaders = new DexLoader[length+1], 0, length);
        }
        String odexDir = PluginUtil.getDexCacheParentDirectPath(id);
        DexLoader dexLoader = new DexLoader(id, odex, odexDir, libPath, apiStamp, getParent());
        dexLoaders[dexLoaders.length-1] = dexLoader;
    }

    @Override
    public Class<?> findClass(String className) throws ClassNotFoundException {
        Class<?> clazz;
        // A ClassNotFoundException from the inherited lookup counts as a miss here.
        try { clazz = super.findClass(className); } catch (ClassNotFoundException e) { clazz = null; }
        if(clazz == null){
            for (int i=0; i<dexLoaders.length; i++) {
                // Misses in the dex loaders are swallowed too, so a class found nowhere returns
                // null instead of throwing.
                try { clazz = dexLoaders[i].findClass(className); } catch (ClassNotFoundException e) { clazz = null; }
                if(clazz != null) break;
            }
        }
        return clazz;
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        // Standard delegation runs first, so the former parent is asked before any dex loader.
        Class<?> clazz = super.loadClass(className);
        if(clazz == null){
            for (int i=0; i<dexLoaders.length; i++) {
                clazz = dexLoaders[i].loadClass(className);
                if(clazz != null) break;
            }
        }
        return clazz;
    }

}
