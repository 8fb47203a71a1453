package zalverel.crash;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.upload.CacheUploader;
import zalverel.crashlog.CrashReporter;

/**
 * Uploads the crash logs CrashReporter saved ("crash_*.log" in the log dir), oldest first.
 */
public class CrashLogTask extends CacheUploader {

    @Override
    public List<File> loadFiles() {
        String dir = CrashReporter.logDir != null ? CrashReporter.logDir : PATH.getLogDir();
        File[] logs = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                return file.isFile() && file.length() > 0 && name.startsWith(CrashReporter.FILE_PREFIX)
                        && name.endsWith(CrashReporter.FILE_SUFFIX);
            }
        });
        List<File> files = new ArrayList<>();
        if (logs != null) {
            Arrays.sort(logs, new java.util.Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            files.addAll(Arrays.asList(logs));
        }
        return files;
    }
}
