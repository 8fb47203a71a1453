package zalverel.crashlog;

import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps crashes as log files in logDir, one file per crash with the device, the app version and
 * the stack trace, for the crash log upload (remote config type CRASH_LOG_TYPE) to send.
 */
public class CrashReporter {

    public static final String SEPARATOR = "\n";
    /** The remote config entry that asks for the crash logs. */
    public static final String CRASH_LOG_TYPE = "crashLog";
    public static final String FILE_PREFIX = "crash_";
    public static final String FILE_SUFFIX = ".log";

    /** The dir the logs go to, set when crash handling starts. */
    public static String logDir;

    /** Writes the crash to a new log file; returns its path, or null without a log dir. */
    public static String saveCrash(Context context, Throwable e) {
        if (logDir == null) {
            return null;
        }
        StringWriter trace = new StringWriter();
        PrintWriter writer = new PrintWriter(trace);
        e.printStackTrace(writer);
        writer.flush();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("time: ").append(time).append(SEPARATOR);
        sb.append("package: ").append(context == null ? "" : context.getPackageName()).append(SEPARATOR);
        sb.append("version: ").append(Device.getAppVersion()).append(SEPARATOR);
        sb.append("model: ").append(Build.MODEL).append(", android ").append(Build.VERSION.RELEASE).append(SEPARATOR);
        sb.append("thread: ").append(Thread.currentThread().getName()).append(SEPARATOR);
        sb.append(trace.toString());
        new File(logDir).mkdirs();
        String path = logDir + File.separator + FILE_PREFIX + System.currentTimeMillis() + FILE_SUFFIX;
        return FILE.writePathContent(path, sb.toString()) ? path : null;
    }

    /**
     * Keeps a problem that did not crash the app as a log file like a crash, under tag, so the
     * crash log upload sends it too. Returns its path, or null without a log dir.
     */
    public static String report(String message, String tag) {
        if (logDir == null) {
            return null;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("tag: ").append(tag).append(SEPARATOR);
        sb.append("time: ").append(time).append(SEPARATOR);
        sb.append("version: ").append(Device.getAppVersion()).append(SEPARATOR);
        sb.append("model: ").append(Build.MODEL).append(", android ").append(Build.VERSION.RELEASE).append(SEPARATOR);
        sb.append(message);
        new File(logDir).mkdirs();
        String path = logDir + File.separator + FILE_PREFIX + System.currentTimeMillis() + FILE_SUFFIX;
        return FILE.writePathContent(path, sb.toString()) ? path : null;
    }
}
