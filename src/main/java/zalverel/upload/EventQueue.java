package zalverel.upload;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Collects events into a cache file, one JSON line each (masked unless
 * UploadConfig.uploadEnabled), until ConfigUploadTask sends them. The main queue writes under
 * BEvent's log folder, a scene's queue under its config's. Runs on BEvent's work thread.
 */
public class EventQueue {

    public static final String CACHE_FILE_NAME = "mob_analysis.sjbd";

    public final EventConfig config;
    /** Events written since the last upload was asked for. */
    public int pendingCount;
    public int sequence;

    public EventQueue() {
        this(null);
    }

    public EventQueue(EventConfig config) {
        this.config = config;
    }

    public static String getLogDir(EventConfig config) {
        if (config != null && !TextUtils.isEmpty(config.getLogPath())) {
            return config.getLogPath();
        }
        return BEvent.sLogPath;
    }

    public static File getCacheFile(EventConfig config) {
        return new File(getLogDir(config), CACHE_FILE_NAME);
    }

    public void post(UploadEvent event) {
        enqueue(event);
    }

    public void enqueue(UploadEvent event) {
        enqueue(event, false, config);
    }

    /** With uploadNow, the cache is sent right after this event is written. */
    public void enqueue(UploadEvent event, boolean uploadNow) {
        enqueue(event, uploadNow, config);
    }

    /**
     * Writes the event into uploadConfig's cache (the queue's own when null) and asks for an
     * upload when uploadNow is set or the cache holds as many events as allowed (the config's
     * cache size, else UploadConfig.maxRecordCount).
     */
    public void enqueue(UploadEvent event, boolean uploadNow, EventConfig uploadConfig) {
        if (event == null) {
            return;
        }
        EventConfig target = uploadConfig != null ? uploadConfig : config;
        String dir = getLogDir(target);
        if (dir == null) {
            return;
        }
        event.sequenceNumber = ++sequence;
        if (!write(new File(dir, CACHE_FILE_NAME), event.toJsonString())) {
            return;
        }
        pendingCount++;
        int limit = target != null && target.getCacheSize() > 0 ? target.getCacheSize() : UploadConfig.maxRecordCount;
        if (uploadNow || pendingCount >= limit) {
            pendingCount = 0;
            if (ClientDataUtil.isAllowedNetwork()) {
                BEvent.post(target == null ? new ConfigUploadTask() : new ConfigUploadTask(target));
            }
        }
    }

    private static boolean write(File file, String line) {
        FILE.createDir(file.getParent());
        FileOutputStream out = null;
        try {
            byte[] bytes = (line + "\n").getBytes("UTF-8");
            if (!UploadConfig.uploadEnabled) {
                bytes = DecryptInputStream.encode(bytes);
            }
            out = new FileOutputStream(file, true);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            LOG.e(e);
            return false;
        } finally {
            FILE.close(out);
        }
    }
}
