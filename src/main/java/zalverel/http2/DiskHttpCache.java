/*
 * Keeps one response string per key in a DiskLruCache shared by all instances. The cache is opened
 * lazily in a ".proto" subfolder of the app cache directory, with a 30 MiB limit and one value per
 * entry. Each instance is bound to the entry keyed by the decimal hashCode of the constructor's
 * string, so strings with equal hash codes share an entry. save stores the body behind its own
 * hash code, and load checks that hash before returning the body. If the cache could not be
 * opened, the cache operations report absence: false, null or 0.
 */
package zalverel.http2;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.glide.DiskLruCache;
import com.torbedor.iReader.tools.LOG;

import app.util2.StorageUtil;

import java.io.File;

public class DiskHttpCache implements HttpCache {
    public final String SEPARATOR = "##_#_##";
    public static DiskLruCache diskCache;

    public final long MAX_SIZE = 1024 * 1024 * 30;
    public final int VERSION = 6000;
    public String cacheKey = null;
    public long lastModified = 0L;

    public DiskHttpCache(String url) {
        cacheKey = String.valueOf(url.hashCode());
        openDiskCache();
    }

    private void openDiskCache() {
        try {
            // Locking on the class makes concurrent first constructions open the shared cache only
            // once. A failure is logged and leaves diskCache null, so a later instance tries
            // again.
            synchronized (DiskHttpCache.class) {
                if (diskCache == null) {
                    File diskCacheDir = getCacheFile(APP.getAppContext(), ".proto");
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    diskCache = DiskLruCache.open(diskCacheDir, VERSION, 1, MAX_SIZE);
                }
            }
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
    }

    @Override
    public boolean save(String response) {
        if (diskCache == null || TextUtils.isEmpty(response)) {
            return false;
        }

        try {
            DiskLruCache.Editor editor = diskCache.edit(cacheKey);
            if (editor != null) {
                // stored as <hash><separator><body> so that load() can verify the body
                editor.set(0, String.valueOf(response.hashCode()) + SEPARATOR + response);
                editor.commit();
                diskCache.flush();
            }
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        } finally {
            close();
        }

        return true;
    }

    @Override
    public void close() {

    }

    public File getCacheFile(Context context, String uniqueName) {
        File cacheDir;
        // External cache storage is used when it is mounted or built in. If getExternalCacheDir
        // throws, a path is built under the external storage root; otherwise the internal cache
        // directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            try {
                cacheDir = context.getExternalCacheDir();
            } catch (Throwable e) {
                cacheDir = new File(StorageUtil.getExternalStorageRoot() + "Android/data/" + context.getPackageName() + "/cache/");
            }
        } else {
            cacheDir = context.getCacheDir();
        }

        return new File(cacheDir, uniqueName);
    }

    @Override
    public boolean exists() {
        if (null == diskCache) {
            return false;
        }

        try {
            DiskLruCache.Value key = diskCache.get(cacheKey);
            if (key != null) {
                return true;
            }
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }

        return false;
    }

    @Override
    public long getCacheTime() {
        // Reports 0 when the shared cache was never opened.
        return diskCache != null ? diskCache.getCacheTime(cacheKey) : 0;
    }

    @Override
    public String load() {
        if (!exists()) {
            return null;
        }

        // An entry without the separator yields "" rather than null.
        String result = "";
        try {
            DiskLruCache.Value key = diskCache.get(cacheKey);
            if (key != null) {
                String data = key.getString(0);
                String[] hash = data.split(SEPARATOR);
                if (hash != null && hash.length >= 2) {
                    // Continuing the save example, "3548##_#_##ok" splits into "3548" and "ok",
                    // and "ok".hashCode() is 3548, so "ok" is returned; a stored hash of 0 skips
                    // the check.
                    lastModified = Integer.parseInt(hash[0]);
                    result = hash[1];

                    // a body whose hash no longer matches is dropped
                    if (lastModified != 0 && lastModified != result.hashCode()) {
                        diskCache.remove(cacheKey);
                        return null;
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
            // Any failure here, such as a stored hash that is not a valid int, removes the entry
            // so the next load finds nothing.
            remove();
        }

        return result;
    }

    @Override
    public boolean remove() {
        if (diskCache != null) {
            try {
                return diskCache.remove(cacheKey);
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
            }
        }
        return false;
    }
}
