/*
 * Background thread that drains queued HTTP channel error reports, writes them as one JSON object
 * per line into a rotating set of numbered files, and from time to time starts an upload. Each
 * pass of run collects up to one batch from ErrorQueue and appends it to the newest log file, or
 * sleeps for a minute when nothing was collected. It then checks whether the upload interval has
 * passed. uploadInterval is static, so the constructor and setUploadInterval change it for every
 * instance.
 */
package app.monitor;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;

import org.json.JSONObject;

/*负责将缓存的网络请求异常信息写入磁盘*/
public class HttpErrLogWriter extends Thread {
    /**
     * Rotation limits: once the newest file reaches 40960 bytes a new file is started. When that
     * file is over the size and five or more files exist, the lowest-numbered file is deleted
     * first.
     */
    public static final int MAX_FILE_SIZE = 40 * 1024;
    public static final int MAX_FILE_COUNT = 5;

    public static final int BATCH_SIZE = 50; // 每次批量写入的日志条数
    public static final int IDLE_SLEEP_MS = 60 * 1000; // 队列为空时，每分钟做一次查询

    public boolean stopped;
    public long lastUploadTime;

    public StringBuilder buffer = new StringBuilder();
    public volatile boolean flushRequested;
    public Object lock = new Object();
    /**
     * Hash codes of records already written in the current batch. The set is cleared at the start
     * of each batch, so duplicates are only dropped within one batch.
     */
    public HashSet<Integer> sentHashes;
    public ErrorReport lastRecord;

    public static long uploadInterval = 60 * 60 * 1000L;

    public static final int MIN_UPLOAD_INTERVAL = 5 * 60 * 1000;
    public static final boolean DEBUG = false;

    /**
     * Can only lengthen the shared interval: a monitor timeout of 300000 ms or less leaves the
     * current value unchanged.
     */
    public HttpErrLogWriter() {
        long timeout = ChannelErrorMonitor.getTimeout();

        if (timeout > MIN_UPLOAD_INTERVAL) {
            uploadInterval = timeout;
        }
    }

    public static void setUploadInterval(long interval) {
        // Values below 300000 ms (five minutes) are ignored; exactly five minutes is accepted.
        if (interval < MIN_UPLOAD_INTERVAL ) {
            return;
        }
        uploadInterval = interval;
    }

    public class ErrLogFileInfo {
        public int minIndex = -1;
        public int maxIndex = -1;
        public int fileCount;
        public String oldestPath;
        public String latestPath;

        ErrLogFileInfo() {
        }
    }

    private OutputStream openErrLogStream() {
        String path = PATH.getMonitorHttpChannelErrLogPath();
        ErrLogFileInfo info = scanLogFiles(path);

        // Trace with files 0 to 4: if file 4 holds 41000 bytes, that is over 40960 and the count
        // is 5, so file 0 is deleted and file 5 is opened. At exactly 40960 bytes nothing is
        // deleted, but file 5 is still started.
        int fileSize = (int) FILE.getSize(info.latestPath);
        if (fileSize > MAX_FILE_SIZE && info.fileCount >= MAX_FILE_COUNT) {
            FILE.delete(info.oldestPath);
        }

        boolean newLog = TextUtils.isEmpty(info.latestPath) || (fileSize >= MAX_FILE_SIZE);
        if (newLog) {
            // The file name is the index appended directly to the folder path. With no files
            // maxIndex is -1, so the first file is named 0.
            path += (info.maxIndex + 1);
        } else {
            path = info.latestPath;
        }

        try {
            File file = new File(path);
            if (!file.exists()) {// 文件不存在则创建
                LOG.E("LOG", "try Create New File");
                if (!file.createNewFile()) {
                    throw new IOException();
                }
            }
            LOG.E("LOG", "LogFile:" + path);
            return new FileOutputStream(file, true);
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    private void uploadIfDue() {
        // The last upload time is read from preferences only while the in-memory value is zero,
        // which is the first check after start.
        if (lastUploadTime == 0) {
            lastUploadTime = SPHelper.getInstance().getLong("up_hc_err_timeout", 0);
        }

        long now = System.currentTimeMillis();
        // Because the difference is absolute, an upload also starts if the clock moved backwards
        // by more than the interval.
        if (Math.abs(now - lastUploadTime) > uploadInterval) {
            // Recorded before the upload is attempted, so the next attempt waits a full interval
            // even when uploading is disabled or no uploader is created.
            lastUploadTime = now;

            LOG.E("LOG","start upload channel err log");

            if (ChannelErrorMonitor.isUploadEnabled()) {
                MonitorUploader uploader = ChannelErrorMonitor.createHttpChannelErrUploader();
                if (uploader != null) {
                    uploader.upload();
                }
            }
        }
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

        // A thread waiting on lock is notified even when the write failed or was skipped.
        if (flushRequested) {
            flushRequested = false;
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    private ErrLogFileInfo scanLogFiles(String path) {
        File folder = new File(path);
        ErrLogFileInfo info = new ErrLogFileInfo();
        if (!folder.exists() || !folder.isDirectory()) {
            return info;
        }

        File[] list = folder.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile();
            }
        });

        if (list == null) {
            return info;
        }

        for (int i = 0; i < list.length; i++) {
            try {
                String fileName = list[i].getName();
                // Only files whose names parse as integers are counted; any other name throws here
                // and is ignored.
                int index = Integer.parseInt(fileName);
                info.fileCount++;
                if (index > info.maxIndex) {
                    info.maxIndex = index;
                    info.latestPath = path + fileName;
                }
                // The -1 check lets the first numeric file become the oldest, whatever its index.
                if (index < info.minIndex || info.minIndex == -1) {
                    info.minIndex = index;
                    info.oldestPath = path + fileName;
                }
            } catch (Exception ignored) {
            }
        }
        return info;
    }

    private String collectPendingRecords() {
        // The buffer and hash set are reused across batches and reset here, so each call returns
        // only the records taken during that call.
        buffer.delete(0, buffer.length());

        if (sentHashes == null) {
            sentHashes = new HashSet<Integer>();
        } else {
            sentHashes.clear();
        }

        try {
            JSONObject json = new JSONObject();
            ErrorReport record;
            int count = 0;

            // The loop stops at 50 written records, an empty queue or a stop request. Skipped
            // records do not count toward the batch.
            while (!stopped && count < BATCH_SIZE && !ErrorQueue.getInstance().isEmpty()) {
                record = ErrorQueue.getInstance().take();
                lastRecord = record;

                if (record == null || TextUtils.isEmpty(record.message)) { // 过滤空的或者重复的日志
                    continue;
                }

                if (sentHashes.contains(record.hashCode())) {
                    continue;
                }

                // One JSONObject is reused, and all five keys are overwritten for each record, so
                // every line is a complete object.
                json.put("data", record.message);
                json.put("time", record.timestamp);
                json.put("p3", Device.getP3());
                json.put("usr", Account.getInstance().getUserName());
                json.put("net", record.level);
                buffer.append(json.toString());
                buffer.append("\r\n");
                sentHashes.add(record.hashCode());
                count++;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return buffer.toString();
    }

    /**
     * Writes one batch per call. An empty batch instead makes the thread sleep 60000 ms before the
     * upload check and the next collection.
     */
    private void writeRecords(String message) {
        if (!TextUtils.isEmpty(message)) {
            OutputStream stream = null;
            try {
                byte[] content = message.getBytes("utf-8");
                stream = openErrLogStream();
                BufferedOutputStream task = new BufferedOutputStream(stream);
                writeBytes(task, content);
            } catch (Exception e) {
                LOG.e(e);
            } finally {
                // The file stream is closed after every batch, so the next batch rescans the
                // folder and reopens a file.
                Util.close(stream);
            }
        } else {
            try {
                Thread.sleep(IDLE_SLEEP_MS); // 休眠一分钟
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {
        String message;
        // Each pass runs collect, then write or sleep, then the upload check, so uploads are only
        // checked between batches.
        while (!stopped) {
            message = collectPendingRecords();
            LOG.E("LOG", "write:"+message);
            writeRecords(message);
            uploadIfDue();
        }
    }
}
