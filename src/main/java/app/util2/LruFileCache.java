/*
 * Keeps a file cache under one directory, bounded by total size and file count, and evicts the
 * oldest files by last-modified time. Builder normalizes the directory and holds the limits. Each
 * putStream writes a file below cacheDir, keyed by a relative path that may contain
 * subdirectories, and then calls trimCache. trimCache scans the whole tree and deletes from the
 * oldest end. Reads through getFile can refresh a file's timestamp, so recently used entries sort
 * later for eviction.
 */
package app.util2;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class LruFileCache {

    /**
     * Defaults are 100 files and 50 * 1024 * 1024 = 52,428,800 bytes; copies move 1 KiB per read.
     */
    public static final int DEFAULT_MAX_FILE_NUM = 100;
    public static final long DEFAULT_MAX_CACHE_SIZE = 50 * 1024 * 1024;
    public static final int BUFFER_SIZE = 1024;

    /**
     * Always ends with a slash when built by Builder, so keys are appended to it directly.
     */
    public String cacheDir;
    public int maxFileNum;
    public long maxCacheSize;


    public LruFileCache() {

    }

    public static class Builder {
        public final String dir;
        public long maxCacheSize = DEFAULT_MAX_CACHE_SIZE;
        public int maxFileNum = DEFAULT_MAX_FILE_NUM;

        public Builder(String cacheDir) {
            // A missing trailing slash is added here, so "cache" becomes "cache/". Null or empty
            // input is kept as is.
            dir = addTrailingSlash(cacheDir);
        }

        private String addTrailingSlash(String dir) {
            if (!TextUtils.isEmpty(dir)) {
                if (!dir.endsWith("/")) {
                    dir += "/";
                }
            }
            return dir;
        }


        public Builder setMaxCacheSize(long size) {
            this.maxCacheSize = size;
            return this;
        }

        public Builder setMaxFileNum(int maxNum) {
            this.maxFileNum = maxNum;
            return this;
        }


        public LruFileCache build() {
            // An empty or null directory yields null instead of a cache, so callers must check the
            // result.
            if (TextUtils.isEmpty(dir)) {
                return null;
            }

            LruFileCache cache = new LruFileCache();
            cache.cacheDir = dir;
            cache.maxCacheSize = maxCacheSize;
            cache.maxFileNum = maxFileNum;

            return cache;
        }
    }

    private String stripLeadingSlash(String urlPath) {
        // Only one leading slash is removed: "/img/a.png" becomes "img/a.png", while "//a" becomes
        // "/a".
        if (urlPath.indexOf("/") == 0) {
            return urlPath.substring(1);
        } else {
            return urlPath;
        }
    }

    private void createParentDirs(String urlPath) {
        File root = new File(cacheDir);
        if (!root.exists()) {
            root.mkdirs();
        }

        int slashIndex = -1;

        // A result of 0 or less means there is no slash past the first character, so the file sits
        // directly in cacheDir. For "a/b/c.jpg", the directory cacheDir + "a/b" is created.
        if ((slashIndex = urlPath.lastIndexOf("/")) <= 0) {
            return;
        } else {
            String parentDirPath = urlPath.substring(0, slashIndex);
            File parentPath = new File(cacheDir + parentDirPath);
            if (!parentPath.exists()) {
                parentPath.mkdirs();
            }
        }
    }

    /**
     * The stream is read to its end but not closed here; the caller keeps ownership of it.
     */
    public void putStream(String fileName, InputStream stream) {
        if (TextUtils.isEmpty(fileName) || stream == null) {
            return;
        }

        // The slash is stripped before the directories are made, so both steps and the final path
        // use the same relative key.
        fileName = stripLeadingSlash(fileName);
        createParentDirs(fileName);

        File file = new File(cacheDir + fileName);

        OutputStream output = null;

        try {

            // An existing entry is replaced, never appended to.
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            output = new BufferedOutputStream(new FileOutputStream(file));


            final byte b[] = new byte[BUFFER_SIZE];

            // Copying stops at the first read that returns 0 or -1.
            int read = stream.read(b, 0, BUFFER_SIZE);

            while (read > 0) {
                output.write(b, 0, read);
                read = stream.read(b, 0, BUFFER_SIZE);
            }
            output.flush();

        } catch (Throwable t) {
            // Failures are only logged. A partly written file is removed, and trimCache still
            // runs.
            LOG.e(t);
            file.delete();
        } finally {
            try {
                if (output != null) output.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        // Trimming runs after every put, including failed ones, so each write is followed by a
        // full scan of the cache tree.
        trimCache();
    }

    /**
     * Gets a file for the given data
     *
     * @param needTouch Whether the file's last-modified time should be updated
     * @return null if no file can be made for the key
     */
    public File getFile(String retrieveUrl, boolean needTouch) {

        File fileData = null;
        try {
            // No existence check is made, so the returned File may point to a missing entry and
            // callers must test exists(). A null key throws inside stripLeadingSlash and becomes a
            // null result.
            fileData = new File(cacheDir + stripLeadingSlash(retrieveUrl));
            if (needTouch) {
                touch(fileData);
            }
        } catch (Throwable t) {
            fileData = null;
        }
        return fileData;
    }

    public File getTouchedFile(String retrieveUrl) {
        return getFile(retrieveUrl, true);
    }

    private void touch(File key) {
        if (key == null) {
            return;
        }

        if (key.exists()) {
            // A fresh timestamp moves the file to the young end of the order trimCache deletes in.
            key.setLastModified(System.currentTimeMillis());
        }
    }


    /**
     * Sorts by ascending last-modified time, so the oldest files come first; null entries sort
     * before every file.
     */
    public static class LastModifiedComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {

            if (lhs == null && rhs == null) {
                return 0;
            }
            if (lhs == null) {
                return -1;
            }
            if (rhs == null) {
                return 1;
            }

            if (lhs.lastModified() > rhs.lastModified()) {
                return 1;
            } else if (lhs.lastModified() < rhs.lastModified()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    private ScanResult scanFiles(File path) {
        if (path == null || !path.exists()) {
            return null;
        }

        ScanResult scanResult = new ScanResult();
        ArrayList<File> files = new ArrayList<>();

        long size = 0;
        // Subdirectories are scanned recursively. Only regular files are counted and listed, so
        // trimming never deletes directories.
        for (File p : path.listFiles()) {
            if (p.isDirectory()) {
                ScanResult tmpResult = scanFiles(p);
                if (tmpResult != null) {
                    size += tmpResult.totalLength;
                    if (tmpResult.files != null) {
                        files.addAll(tmpResult.files);
                    }
                }
            } else {
                size += p.length();
                files.add(p);
            }
        }

        scanResult.files = files;
        scanResult.totalLength = size;
        return scanResult;
    }


    public static class ScanResult {
        public long totalLength;
        public ArrayList<File> files;
    }


    public void trimCache() {
        File p = new File(cacheDir);
        if (!p.exists()) return;
        ScanResult scanResult = scanFiles(p);
        // The existence check above means scanFiles returns a result here. An empty cache ends
        // trimming.
        if (scanResult.files == null || scanResult.files.isEmpty()) return;

        int fileCount = scanResult.files.size();
        long totalFileSize = scanResult.totalLength;


        LOG.D("LRUFileCache", "file count : " + fileCount + "         file length：" + totalFileSize);
        LOG.D("LRUFileCache", "mMaxCacheFileNum : " + maxFileNum + "        mMaxCacheSize：" + maxCacheSize);
        // Exceeding either limit starts eviction. Both use strict greater-than, so exactly 100
        // files under the default is allowed.
        boolean maxLengthTrigger = totalFileSize > maxCacheSize;
        boolean maxCountTrigger = fileCount > maxFileNum;
        if (!maxLengthTrigger && !maxCountTrigger) {
            return;
        }

        File[] flist = new File[fileCount];
        scanResult.files.toArray(flist);

        try {
            // A sort failure is swallowed, and deletion then goes in scan order.
            Arrays.sort(flist, new LastModifiedComparator());
        } catch (Throwable t) {
            // ignore
        }

        // Exceeding the size deletes a fixed share of the oldest files, however far over the limit
        // the cache is: with 10 files, (int)(10 * 0.4) + 1 = 5 files go.
        if (maxLengthTrigger) {
            // it has too large size, at lease delete from the first 40%
            int delFirstCount = (int) (fileCount * 0.4f) + 1;

            for (int i = 0; i < delFirstCount; i++) {
                File delFile = flist[i];
                if (delFile != null) {
                    delFile.delete();
                }
            }
        }

        // This pass starts again at index 0, using counts from before any deletion. It removes the
        // oldest fileCount - maxFileNum entries: 120 files with a limit of 100 deletes flist[0] to
        // flist[19].
        int delCount = fileCount - maxFileNum;
        if (delCount > 0) {
            int i = 0;
            while (i < delCount) {
                File delFile = flist[i];
                if (delFile != null) {
                    delFile.delete();
                }
                i++;
            }
        }
    }

    /**
     * Puts a file for the give data
     *
     * @param key
     * @param file
     */
    public void putFile(String key, File file) {
        if (TextUtils.isEmpty(key) || file == null) {
            return;
        }

        // The source file is streamed through putStream, and the input opened on it is closed
        // here. The source file itself stays in place.
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            putStream(key, input);
        } catch (Throwable t) {
            LOG.e(t);
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }


    public void deleteFile(String fileName) {
        File f = getFile(fileName, false);
        // Only the cached copy is deleted, and a missing entry is left alone.
        if (f != null && f.exists()) {
            f.delete();
        }
    }

    public void remove(String url) {
        // remove behaves exactly like deleteFile.
        deleteFile(url);
    }


}
