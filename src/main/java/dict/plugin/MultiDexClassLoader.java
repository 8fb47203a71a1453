/*
 * Loads classes, native libraries and resources from a colon-separated list of dex, jar or apk
 * paths by opening each entry itself instead of using the parent DexClassLoader's lookup. The
 * entries are opened lazily on the first findClass, findLibrary or findResource call through
 * loadDexFiles. That method fills three parallel arrays indexed by path position and then builds
 * the library directory list. addDexPath grows those arrays by one at runtime. loadClass tries the
 * parent, then the own dex files, then targetLoader's own methods through reflection, so
 * setTargetLoader must be called for that last fallback.
 */
package dict.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 自己解析dex文件并加载插件类的类加载器
 */

public class MultiDexClassLoader extends DexClassLoader
{
    public final String dexPath;
    /**
     * Index i of dexFileEntries, zipFiles and dexFiles refers to the i-th path; a zipFiles or
     * dexFiles slot stays null when the path is not a regular file or opening it failed.
     */
    public File[]       dexFileEntries;
    public ZipFile[]    zipFiles;
    public DexFile[]    dexFiles;
    public String       extraLibraryPath;                  /* 额外的目录 */
    /**
     * Directory prefixes searched by findLibrary, each guaranteed to end with the file separator.
     */
    public String[]     libDirs;
    public final String optimizedDir;
    /**
     * Set once by loadDexFiles so the paths are opened only on the first lookup.
     */
    public boolean      dexLoaded;
    /**
     * Entry i is paired with libDirs[i] in findLibrary, so the order matters.
     */
    public ArrayList<String> nativeLibNames = null;
    public ClassLoader targetLoader = null;
    /**
     * Both reflective handles are filled by setTargetLoader and stay null until then or when no
     * matching method exists.
     */
    public Method findClassMethod = null;
    public Method findLoadedClassMethod = null;

    public MultiDexClassLoader(String dexPath, String optimizedDir, String libraryPath, ArrayList<String> libNames, ClassLoader parent)
    {
        super(dexPath, optimizedDir, libraryPath, parent);

        // Both paths are required, since loadDexFiles splits dexPath and every optimized output
        // path is built under optimizedDir.
        if (dexPath == null || optimizedDir == null) {
            throw new NullPointerException();
        }

        this.dexPath = dexPath;
        this.optimizedDir = optimizedDir;
        this.extraLibraryPath = libraryPath;
        nativeLibNames = libNames;
    }

    /**
     * 解析Native库目录
     */
    private void setupLibraryPaths()
    {
        // Puts extraLibraryPath in front of the system library path; e.g. extra "/data/lib" and
        // system "/system/lib" give "/data/lib:/system/lib", then libDirs ["/data/lib/",
        // "/system/lib/"].
        String libraryPath = System.getProperty("java.library.path", ".");
        String pathSep = System.getProperty("path.separator", ":");
        String fileSep = System.getProperty("file.separator", "/");

        if (extraLibraryPath != null) {
            if (libraryPath.length() > 0) {
                // Avoids a doubled separator when the extra path already ends with one.
                if (extraLibraryPath.endsWith(pathSep)) {
                    libraryPath = extraLibraryPath + libraryPath;
                } else {
                    libraryPath = extraLibraryPath + pathSep + libraryPath;
                }
            } else {
                libraryPath = extraLibraryPath;
            }
        }

        libDirs = libraryPath.split(pathSep);
        // normalize the paths
        int i = 0, count = libDirs.length;
        while (i < count) {
            if (!libDirs[i].endsWith(fileSep)) {
                libDirs[i] = libDirs[i] + fileSep;
            }
            i++;
        }
    }

    /**
     * Synchronized together with the flag so concurrent first lookups open each file only once.
     */
    private synchronized void loadDexFiles()
    {
        if (dexLoaded) {
            return;
        }

        // The flag is set before any file is opened, so a path that fails here is not retried on
        // later lookups.
        dexLoaded = true;
        // Splits on a literal ":", while setupLibraryPaths uses the path.separator property.
        String[] dexPaths = dexPath.split(":");
        int count = dexPaths.length;
        dexFileEntries = new File[count];
        zipFiles = new ZipFile[count];
        dexFiles = new DexFile[count];

        for (int i = 0; i < count; i++) {
            File fd = new File(dexPaths[i]);
            dexFileEntries[i] = fd;

            // also init the valid jar files
            if (fd.isFile()) {
                // Directories and missing paths keep null slots; a zip open failure is only
                // logged, and the dex load is still attempted.
                try {
                    zipFiles[i] = new ZipFile(fd);
                } catch (IOException ioe) {
                    LOG.E("log", "Failed opening '" + fd + "': " + ioe);
                }

                try {
                    String dexOutputPath = getOptimizedDexPath(dexPaths[i], optimizedDir);
                    dexFiles[i] = DexFile.loadDex(dexPaths[i], dexOutputPath, 0);
                } catch (IOException ioe) {
                    LOG.E("log", ioe.getMessage());
                }
            }
        }// end for

        // 解析Native库目录
        setupLibraryPaths();
    }

    /**
     * 根据dex文件名在缓存目录下生成优化后的".dex"输出路径
     */
    public static String getOptimizedDexPath(String fileName, String cacheDir)
    {
        // Example: fileName "/sdcard/plugins/pdf.apk" with cacheDir "/data/cache" gives
        // "/data/cache/pdf.dex".
        StringBuilder sb = new StringBuilder(80);

        // 生成缓存路径
        sb.append(cacheDir);
        if (!cacheDir.endsWith("/")) {
            sb.append("/");
        }

        // 只保留文件名，去掉扩展名
        int lastSeparator = fileName.lastIndexOf("/");
        if (lastSeparator >= 0) {
            fileName = fileName.substring(lastSeparator + 1);
        }

        // Only the last dot is cut, so "a.b.jar" becomes "a.b.dex"; a name without a dot, like
        // "libfoo", becomes "libfoo.dex".
        int lastDot = fileName.lastIndexOf(".");
        if (lastDot < 0) {
            sb.append(fileName);
        } else {
            sb.append(fileName, 0, lastDot);
        }
        sb.append(".dex");

        return sb.toString();
    }

    public void setTargetLoader(ClassLoader loader)
    {
        // Both methods are searched up the loader's class hierarchy and made accessible, so
        // loadClass can call them later even though they are not public; either may end up null.
        targetLoader = loader;
        findLoadedClassMethod = findDeclaredMethod(loader.getClass(), "findLoadedClass", String.class);
        findClassMethod = findDeclaredMethod(targetLoader.getClass(), "findClass", String.class);
    }

    /* 运行时添加dex包 */
    public void addDexPath(String dexPath, String libPath, String libName)
    {
        // Reads dexFiles.length, so loadDexFiles must already have run; each array is copied into
        // one that is one slot longer, and the new path takes index count.
        int count = dexFiles.length;
        int newCount = count + 1;

        DexFile[] _dexFiles = new DexFile[newCount];
        System.arraycopy(dexFiles, 0, _dexFiles, 0, count);
        this.dexFiles = _dexFiles;

        File[] _dexFileEntries = new File[newCount];
        System.arraycopy(dexFileEntries, 0, _dexFileEntries, 0, count);
        this.dexFileEntries = _dexFileEntries;

        ZipFile[] _zipFiles = new ZipFile[newCount];
        System.arraycopy(zipFiles, 0, _zipFiles, 0, count);
        this.zipFiles = _zipFiles;

        if (!TextUtils.isEmpty(libPath)) {
            String pathSep = System.getProperty("path.separator", ":");

            // extraLibraryPath must be non-null here; e.g. "/a" plus libPath "/b" gives "/a:/b",
            // which setupLibraryPaths then puts in front of the system path.
            if (extraLibraryPath.endsWith(pathSep)) {
                extraLibraryPath += libPath;
            } else {
                extraLibraryPath += pathSep + libPath;
            }

            setupLibraryPaths();
        }

        File fd = new File(dexPath);
        dexFileEntries[count] = fd;

        if (fd.isFile()) {
            try {
                zipFiles[count] = new ZipFile(fd);
            } catch (IOException ioe) {
                LOG.E("log", "Failed opening '" + fd + "': " + ioe);
            }
        }

        try {
            String dexOutputPath = getOptimizedDexPath(dexPath, optimizedDir);
            dexFiles[count] = DexFile.loadDex(dexPath, dexOutputPath, 0);
            // The library name is recorded only after the dex has loaded.
            nativeLibNames.add(libName);
        } catch (IOException ioe) {
            LOG.E("log", ioe.getMessage());
        }
    }

    /**
     * Finds and loads the class from the jar/dex files.
     */
    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException
    {
        // Converts "a.b.C" to "a/b/C" for DexFile.loadClass and passes targetLoader as the
        // defining loader; dex files are tried in path order, null slots are skipped, and the
        // first hit wins.
        loadDexFiles();
        int count = dexFileEntries.length;

        for (int i = 0; i < count; i++) {
            if (dexFiles[i] != null) {
                String slashName = name.replace('.', '/');
                Class result = dexFiles[i].loadClass(slashName, targetLoader);
                if (result != null) {
                    return result;
                }
            }
        }// end for

        throw new ClassNotFoundException(name + " in loader " + this);
    }

    @Override
    public String findLibrary(String name)
    {
        loadDexFiles();
        // Turns a bare name such as "foo" into the platform file name, e.g. "libfoo.so".
        name = System.mapLibraryName(name);
        StringBuilder builder = new StringBuilder();

        // For each directory, the plain file is tried first, then the name
        // PluginUtil.getFinalSoName derives from it and the library name at the same index.
        for (int i = 0; i < libDirs.length; ++i) {
            builder.append(libDirs[i]).append(name);
            String lib = builder.toString();

            if (new File(lib).exists()) {
                return lib;
            }

            // Once the index passes the recorded library names, the scan stops after the
            // plain-file check, so later directories are never searched.
            if (nativeLibNames == null || i > nativeLibNames.size() - 1) {
                break;
            }

            String libPath = PluginUtil.getFinalSoName(lib, nativeLibNames.get(i));
            if (FILE.isExist(libPath)) {
                return libPath;
            }
            // The builder is reset only when the loop continues to the next directory.
            builder.delete(0, builder.length());

        }

        return null;
    }

    @Override
    public URL findResource(String name)
    {
        loadDexFiles();
        int count = dexFileEntries.length;

        // Returns a "jar:" URL for the first archive holding the entry, e.g.
        // "jar:file:/p/x.apk!/assets/a.txt".
        for (int i = 0; i < count; i++) {
            File fd = dexFileEntries[i];

            ZipFile zipFile = zipFiles[i];
            // 目录或打开失败的文件没有ZipFile
            if (zipFile == null) {
                continue;
            }

            ZipEntry entry = zipFile.getEntry(name);
            if (entry != null) {
                try {
                    return new URL("jar:" + fd.toURL() + "!/" + name);
                } catch (MalformedURLException ex) {
                    // A malformed URL is turned into an unchecked exception instead of being
                    // skipped.
                    throw new RuntimeException(ex);
                }
            }
        }// end for

        return null;
    }

    @Override
    public Package getPackage(String name)
    {
        // Null or empty names return null without touching the lock.
        if (name == null || "".equals(name)) {
            return null;
        }

        synchronized (this) {
            Package pack = super.getPackage(name);

            if (pack == null) {
                // Any other name unknown to this loader gets a placeholder Package with fixed
                // "Unknown" and "0.0" metadata; the lock keeps two threads from both reaching
                // definePackage for the same name here.
                pack = definePackage(name, "Unknown", "0.0", "Unknown", "Unknown", "0.0", "Unknown", null);
            }

            return pack;
        }
    }

    @Override
    public Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException
    {
        // Lookup order is this loader's cache, then the parent, then the own dex files, then the
        // target loader; resolve is never used.
        Class clazz = findLoadedClass(className);
        if (clazz == null) {
            try {
                clazz = getParent().loadClass(className);
            } catch (ClassNotFoundException enfe) {
            }
            if (clazz == null) {
                try {
                    clazz = findClass(className);
                } catch (ClassNotFoundException cnfe) {
                }
            }
        }

        // Any reflective failure is swallowed and ends in the ClassNotFoundException below.
        if (clazz == null && targetLoader != null) {
            try {
                if (findLoadedClassMethod != null) {
                    clazz = (Class)findLoadedClassMethod.invoke(targetLoader, className);
                }

                if (clazz != null) {
                    return clazz;
                }

                // The target loader's findClass result is returned directly, without the null
                // check below.
                if (findClassMethod != null) {
                    return (Class)findClassMethod.invoke(targetLoader, className);
                }

            } catch (Exception e) {
            }
        }

        if (clazz == null) {
            throw new ClassNotFoundException(className + " in loader " + this);
        } else {
            return clazz;
        }

    }

    /**
     * Walks from baseClass up through its superclasses until the method is declared; lookup
     * exceptions are ignored, and null is returned if no class in the chain declares it.
     */
    public Method findDeclaredMethod(Class baseClass, String method, Class... classes)
    {
        Class cls = baseClass;
        Method m = null;

        while (m == null && cls != null) {
            try {
                m = cls.getDeclaredMethod(method, classes);
                if (m != null) {
                    m.setAccessible(true);
                }
            } catch (Exception ex) {
            }

            if (m == null) {
                cls = cls.getSuperclass();
            }
        }

        return m;
    }
}
