package app.httpcache;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Cached responses as files: a magic number, the etag, the date and both expiry times, the
 * headers, then the body with its length. Files of the cache directory named "http_..." are
 * trimmed, oldest first, once together they pass MAX_SIZE.
 */
public class DiskCache implements CacheStore {

    public static final int MAGIC = 0x20150306;
    public static final long MAX_SIZE = 10 * 1024 * 1024;

    public static DiskCache instance;

    public static synchronized DiskCache getInstance() {
        if (instance == null) {
            instance = new DiskCache();
        }
        return instance;
    }

    public String getCacheDir() {
        return PATH.getCacheDir();
    }

    @Override
    public CacheItem get(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            if (IoUtils.readInt(in) != MAGIC) {
                return null;
            }
            CacheItem item = new CacheItem();
            item.etag = IoUtils.readString(in);
            item.dateMillis = IoUtils.readLong(in);
            item.hardExpireTime = IoUtils.readLong(in);
            item.softExpireTime = IoUtils.readLong(in);
            item.headers = IoUtils.readHeaders(in);
            int length = IoUtils.readInt(in);
            item.data = IoUtils.readFully(in, length);
            return item;
        } catch (IOException e) {
            LOG.e(e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    @Override
    public void put(String path, CacheItem item) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            IoUtils.writeInt(out, MAGIC);
            IoUtils.writeString(out, item.etag == null ? "" : item.etag);
            IoUtils.writeLong(out, item.dateMillis);
            IoUtils.writeLong(out, item.hardExpireTime);
            IoUtils.writeLong(out, item.softExpireTime);
            IoUtils.writeHeaders(item.headers, out);
            byte[] data = item.data == null ? new byte[0] : item.data;
            IoUtils.writeInt(out, data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            LOG.e(e);
            new File(path).delete();
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Deletes the oldest cached responses until the rest fit in MAX_SIZE.
     */
    public synchronized void trimToSize() {
        File[] files = new File(getCacheDir()).listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            if (file.getName().startsWith(CacheRequest.cachePrefix)) {
                total += file.length();
            }
        }
        if (total <= MAX_SIZE) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (total <= MAX_SIZE) {
                break;
            }
            if (file.getName().startsWith(CacheRequest.cachePrefix)) {
                total -= file.length();
                file.delete();
            }
        }
    }
}
