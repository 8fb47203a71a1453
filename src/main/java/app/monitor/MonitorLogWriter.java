/*
 * Background thread that takes log entries from LogQueue, joins them into batches of up to fifty
 * lines and appends each batch to numbered log files that rotate at 204800 bytes. Other threads
 * can call flush to make the writer empty the whole queue into the current batch. The caller then
 * waits, up to a timeout, until that batch has been written. flushRequested marks the request for
 * the collector, and flushWaiting marks a waiting caller for the write step. The output stream and
 * its path are kept across batches and reopened only when rotation picks a different file.
 */
package app.monitor;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/*负责将缓存的日志写入磁盘*/
public class MonitorLogWriter extends Thread {
    public static final int MAX_FILE_SIZE = 200 * 1024; // 一个文件的的最大值
    public static final int MAX_FILE_COUNT = 5; // 最大文件数
    public static final int BATCH_SIZE = 50; // 每次批量写入的日志条数

    /**
     * Cached stream for currentPath, returned again by openLogStream while the chosen path stays
     * the same.
     */
    public OutputStream outputStream;
    public boolean stopped;

    public String currentPath;
    public Object lock = new Object();
    public volatile boolean flushWaiting;
    public volatile boolean flushRequested;

    public static final int DEFAULT_TIMEOUT = 10 * 1000;

    public MonitorLogWriter() {
    	setName("Thread_Monitor");
    }

    public class LogFileInfo {
        public int fileCount;
        public int minIndex ;
        public int maxIndex ;
        public String oldestPath;
        public String latestPath;

        LogFileInfo() {
            minIndex = -1;
            maxIndex = -1;
        }
    }

    /**
     * 扫描日志文件信息
     */
    private LogFileInfo scanLogFiles(String path) {
        File folder = new File(path);
        LogFileInfo info = new LogFileInfo();
        if (!folder.exists() || !folder.isDirectory()) {
            return info;
        }

        //过滤得到目录下的所有日志文件名
        File[] list = folder.listFiles(new FileFilter() {
            public boolean accept(File file) {  return file.isFile(); }
        });
        if (list == null) {
            return info;
        }

        //遍历获取最新的日志文件名、最老的日志文件名、日志文件总个数
        for (int i = 0; i < list.length; i++) {
            try {
                String fileName = list[i].getName();
                // Only integer file names count; anything else throws here and is skipped.
                int index = Integer.parseInt(fileName);
                info.fileCount++;
                if (index > info.maxIndex) {
                    info.maxIndex = index;
                    info.latestPath = path + fileName;
                }
                if (index < info.minIndex || info.minIndex == -1) {
                    info.minIndex = index;
                    info.oldestPath = path + fileName;
                }
            } catch (Exception ignored) { }
        }
        return info;
    }

    private void writeBytes(OutputStream stream, byte[] content) {
        if (stream != null && content != null) {
            try {
                stream.write(content);
                stream.flush();
            } catch (IOException e) {
                LOG.e(e);
            }
        }

        // Wakes a flush caller once this batch has been passed to the stream, whether or not the
        // write succeeded.
        if (flushWaiting) {
            flushWaiting = false;
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    public LogEntry lastEntry;
    public StringBuilder buffer = new StringBuilder();

    private String collectPendingLogs() {
        try {
            buffer.delete(0, buffer.length());
            int count = 0;

            // Each take result is checked, and only non-empty texts count toward the fifty-line
            // batch.
            while (!stopped && count < BATCH_SIZE) {
                lastEntry = LogQueue.getInstance().take();

                if (lastEntry != null && !TextUtils.isEmpty(lastEntry.text)) { // 过滤空的日志
                    buffer.append(lastEntry.text).append("\r\n");
                    count++;
                }

                // Checked after every take, including the entry that flush offers. A flush
                // therefore cuts the batch short and adds everything still queued.
                if (flushRequested) {
                    flushRequested = false;
                    flushWaiting = true;
                    // 批量腾空队列中的内容一起写入文件
                    LinkedList<LogEntry> queue = new LinkedList<LogEntry>();
                    LogQueue.getInstance().drainTo(queue);
                    for (LogEntry item : queue) {
                        if (item != null && !TextUtils.isEmpty(item.text)) {
                            buffer.append(item.text).append("\r\n");
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) { }

        return buffer.toString();
    }

    /**
     * 打开日志文件输出流
     */
    private OutputStream openLogStream() {
        String path = PATH.getMonitorLogPath();
        LogFileInfo info = scanLogFiles(path);

        //先判断最新产生的文件是否大于了200K，如果大于且文件数已达上限，淘汰最旧文件
        int fileSize = (int) FILE.getSize(info.latestPath);
        // Trace: with files 0 to 4 and file 4 at 205000 bytes, file 0 is deleted and file 5 is
        // opened. At exactly 204800 bytes a new file is started without deleting any.
        if (fileSize > MAX_FILE_SIZE && info.fileCount >= MAX_FILE_COUNT) {
            FILE.delete(info.oldestPath);
        }

        //判断如果最新日志文件，不存在或则大小达到200K，就创建新日志文件
        boolean newLog = TextUtils.isEmpty(info.latestPath) || (fileSize >= MAX_FILE_SIZE);
        if (newLog) {
            path += (info.maxIndex + 1);
        } else {
            path = info.latestPath;
        }

        //创建日志输出流输出到本地文件
        try {
            // Reusing the open stream means the file is not reopened for each batch while rotation
            // keeps the same path.
            if (outputStream != null && path.equals(currentPath)) {
                return outputStream;
            }

            File file = new File(path);
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException();
            }
            LOG.E("LOG", "LogFile:" + path);
            currentPath = path;
            // A failure to create or open the file returns null and leaves the previous cached
            // stream and path in place.
            outputStream = new BufferedOutputStream(new FileOutputStream(file, true));
            return outputStream;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 请求立即写盘，最多等待5秒
     */
    public void flush() {
        // Set before the extra entry is offered, so the collector sees the request when it takes
        // that entry.
        flushRequested = true;
        try {
            // The extra entry gives the collector's next take something to return, so the flush
            // check runs.
            LogQueue.getInstance().offer(new LogEntry(1, null));
            synchronized (lock) {
                lock.wait(5000);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            String log = collectPendingLogs();
            // An empty batch goes straight back to collecting. In that case writeBytes is not
            // reached, so a waiting flush caller returns only when its wait times out.
            if (TextUtils.isEmpty(log)) {
                continue;
            }

            try {
                byte[] content = log.getBytes("utf-8");
                OutputStream stream = openLogStream();
                BufferedOutputStream task = new BufferedOutputStream(stream);
                writeBytes(task, content);
            } catch (Exception ignored) { }
        }
    }

    public void release() { }
}
