/*
 * Resolves classes through the parent loader first and then through an ordered, growable array of
 * DexLoader plugins. The empty dex path handed to PathClassLoader leaves this loader without code
 * of its own. The live plugins always occupy slots 0 to pluginCount-1. addPlugin and appendPlugin
 * append at pluginCount, and removePlugin shifts later entries down to keep that front block
 * packed. None of these methods lock.
 */
package dict.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginUtil;

import dalvik.system.PathClassLoader;

/**
 * 透传类查找器,主插件管理器
 * 
 */
public class PluginClassLoader2 extends PathClassLoader
{
    /**
     * Size of the first array allocation.
     */
    public static final int   INITIAL_CAPACITY = 20;

    /**
     * Capacity added whenever the array is full, so 20 grows to 26, then 32.
     */
    public static final int   GROW_STEP        = 6;

    /**
     * Slots at or beyond pluginCount are null.
     */
    public DexLoader[]        plugins          = null;
    public int                pluginCount      = 0;

    public PluginClassLoader2(ClassLoader parentLoader)
    {
        super("", parentLoader);
    }

    public int getPluginCount()
    {
        return pluginCount;
    }

    /**
     * 反安装的插件，从插件数组中移除
     * 
     * @param pluginId
     */
    public void removePlugin(String pluginId)
    {
        // Only the first plugin whose name matches is removed; e.g. with three plugins, removing
        // index 0 copies entries 1 and 2 down to 0 and 1, nulls slot 2 and leaves pluginCount at
        // 2.
        if (plugins != null && !TextUtils.isEmpty(pluginId)) {
            for (int i = 0; i < pluginCount; i++) {
                if (pluginId.equals(plugins[i].getName())) {

                    // The last entry needs no shift, only the null and the count decrement.
                    if (i != pluginCount - 1) {
                        System.arraycopy(plugins, i + 1, plugins, i, pluginCount - 1 - i);
                    }

                    plugins[pluginCount - 1] = null;
                    pluginCount--;

                    break;
                }
            }
        }
    }

    /**
     * 增加一个插件
     * 
     * @param path 插件的路径
     */
    public void addPlugin(String path, String optimizedDir, String pluginId, String className)
    {
        // The array is allocated lazily and grows only when every slot is used.
        if (plugins == null) {
            plugins = new DexLoader[INITIAL_CAPACITY];
        } else {
            // 扩展数组
            int capacity = plugins.length;
            if (pluginCount == capacity) {
                DexLoader[] _plugins = new DexLoader[capacity + GROW_STEP];
                System.arraycopy(plugins, 0, _plugins, 0, capacity);
                plugins = _plugins;
            }
        }

        // The new loader is given this loader's parent, not this loader itself.
        DexLoader dexLoader = new DexLoader(path, optimizedDir, PluginUtil.getDexCacheParentDirectPath(path), pluginId, className, getParent());
        plugins[pluginCount++] = dexLoader;
    }

    /**
     * 增加一个插件
     * 
     * @param dexLoader 插件资源加载器
     */
    public void appendPlugin(DexLoader dexLoader)
    {
        if (plugins == null) {
            plugins = new DexLoader[INITIAL_CAPACITY];
        } else {
            // 扩展数组
            int capacity = plugins.length;
            if (pluginCount == capacity) {
                DexLoader[] _plugins = new DexLoader[capacity + GROW_STEP];
                System.arraycopy(plugins, 0, _plugins, 0, capacity);
                plugins = _plugins;
            }
        }

        // Names are not checked, so a duplicate plugin id can be appended.
        plugins[pluginCount++] = dexLoader;
    }

    @Override
    public Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException
    {
        // 应用未完成onCreate时不加载应用自身的R类
        if (!APP.mCalledOnCreate && className.endsWith(".R") && (className.startsWith("com.torbedor") || className.startsWith("com.vellelor")))
        {
            // Throwing here also skips the parent lookup below.
            throw new ClassNotFoundException(className + " in loader ");
        }

        Class clazz = null;

        // 优先从父加载器查找
        try {
            // The parent's ClassNotFoundException is swallowed so the plugins can still be
            // searched.
            clazz = getParent().loadClass(className);
        } catch (ClassNotFoundException enfe) {
        }

        if (clazz != null) {
            return clazz;
        }

        // 系统的webkit、widget、app类不从插件中查找
        if ((className.startsWith("android.webkit.") || className.startsWith("android.widget.") || className.startsWith("android.app."))) {
            // Classes with these prefixes are resolved only through the parent and are never
            // searched in plugins.
            throw new ClassNotFoundException(className + " in loader ");
        }
        // 按顺序从各插件的Loader中查找
        if (plugins != null) {
            // Plugins are tried in the order they were added, and the first one that returns a
            // class wins.
            for (int i = 0; i < pluginCount; i++) {
                if (plugins[i] != null) {
                    DexLoader dexloader = plugins[i];
                    try {
                        clazz = dexloader.loadClass(className);
                        if (clazz != null) {
                            return clazz;
                        }
                    } catch (ClassNotFoundException cnfe) {
                        // 当前插件找不到,则从下一个插件找
                    }
                }
            }
        }

        throw new ClassNotFoundException(className + " in loader " + this);
    }

    public DexLoader[] getPlugins()
    {
        return plugins;
    }

    public DexLoader getPluginByName(String pluginId)
    {
        if (plugins != null) {
            // Scans from the end and skips null slots, so when ids repeat, the most recently added
            // match is returned.
            for (int i = plugins.length - 1; i >= 0; i--) {
                if (i < plugins.length && plugins[i] != null) {
                    if (pluginId.equals(plugins[i].getName())) {
                        return plugins[i];
                    }
                }
            }
        }

        return null;
    }
}
