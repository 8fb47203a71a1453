/*
 * Picks cached files for upload from one directory. init stores the file key and directory and
 * passes the other settings to CacheUploader.init. loadFiles then accepts readable, non-empty
 * files whose names start with "sdfile_" plus the key and do not end in .sdiz, while keeping a
 * running byte total under a limit. Through the static helpers, the total lives in the inherited
 * maxBatchBytes field and the limit is read from expiryTime.
 */
package analytics;

import app.upload.CacheUploader;
import app.upload.LogTopics;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class SdFileTask extends CacheUploader {

    public String fileKey;
    public String directory;
    public static final String SDIZ_EXTENSION = ".sdiz";

    public void init(String fileKey, String topic, String directoryPath, String srcPath, long maxBatchBytes, int maxBatchNumber, int cacheFileCapacity, String baseUrl) {

         // The parent takes maxBatchNumber last, after baseUrl, so the order differs from this
         // method's own parameters.
         super.init(topic, srcPath, maxBatchBytes , cacheFileCapacity, baseUrl, maxBatchNumber);
         this.directory=directoryPath;
         this.fileKey = fileKey;
    }

    /**
     * return files to upload
     */
    @Override
    public List<File> loadFiles() {
        File logFile = new File(directory);
        if (!logFile.exists()) {
            // A missing directory yields null, not an empty list.
            return null;
        }
        final String prefix = "sdfile_" + fileKey;
        final List<File> files = new ArrayList();
        // The filter fills files as a side effect, and the array from listFiles is discarded. The
        // total starts from whatever maxBatchBytes holds. Example: total 100, limit 500, files of
        // 300 then 200: the first is taken (400 < 500), the second is refused (600).
        logFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.length() <= 0) {
                    return false;
                }
                long total = getTotalSize(SdFileTask.this) + pathname.length();
                long length = pathname.length();
                if (pathname.getName().startsWith(prefix) && pathname.canRead() && length > 0 && total < getMaxSize(SdFileTask.this) && !pathname.getAbsolutePath().endsWith(SDIZ_EXTENSION)) {
                    setTotalSize(SdFileTask.this,total);
                    files.add(pathname);
                    return true;
                }
                return false;
            }
        });
        return files;
    }

    public static long getTotalSize(SdFileTask task) {
        return task.maxBatchBytes;
    }

    public static long getMaxSize(SdFileTask task) {
        return task.expiryTime;
    }

    public static long setTotalSize(SdFileTask task, long total) {
        return task.maxBatchBytes = total;
    }

}
