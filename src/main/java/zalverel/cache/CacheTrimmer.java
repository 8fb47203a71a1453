package zalverel.cache;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps a cache dir small: when it holds more than maxFiles files with the suffix, the oldest of
 * them are deleted, at most maxDeletes in one run.
 */
public class CacheTrimmer {

    private final File dir;
    private final String suffix;
    private final int maxFiles;
    private final int maxDeletes;

    public CacheTrimmer(File dir, String suffix, int maxFiles, int maxDeletes) {
        this.dir = dir;
        this.suffix = suffix;
        this.maxFiles = maxFiles;
        this.maxDeletes = maxDeletes;
    }

    /** Returns how many files were deleted. */
    public int trim() {
        if (dir == null) {
            return 0;
        }
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isFile() && f.getName().endsWith(suffix);
            }
        });
        if (files == null || files.length <= maxFiles) {
            return 0;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        int excess = Math.min(files.length - maxFiles, maxDeletes);
        int deleted = 0;
        for (int i = 0; i < excess; i++) {
            if (files[i].delete()) {
                deleted++;
            }
        }
        return deleted;
    }
}
