package zalverel.upload;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the events an EventQueue cached for one config (the main queue's without one) under the
 * config's topic, at most UploadConfig.KEY_MESSAGE_SIZE events per request when the server set
 * that size. The cache file is deleted only when every request went through; the config's upload
 * listener hears the outcome. Runs on BEvent's work thread, like the queues that write the file.
 */
public class ConfigUploadTask implements Runnable {

    public final EventConfig config;

    public ConfigUploadTask() {
        this(null);
    }

    public ConfigUploadTask(EventConfig config) {
        this.config = config;
    }

    @Override
    public void run() {
        File file = EventQueue.getCacheFile(config);
        if (EventQueue.getLogDir(config) == null || !file.exists()) {
            return;
        }
        List<String> lines = readLines(file);
        if (lines.isEmpty()) {
            FILE.delete(file.getAbsolutePath());
            return;
        }
        int batch = SPHelperTemp.getInstance().getInt(UploadConfig.KEY_MESSAGE_SIZE, 0);
        if (batch <= 0) {
            batch = lines.size();
        }
        String topic = config == null ? "" : config.getTopic();
        boolean ok = true;
        for (int start = 0; start < lines.size() && ok; start += batch) {
            StringBuilder array = new StringBuilder("[");
            for (int i = start; i < Math.min(lines.size(), start + batch); i++) {
                if (i > start) {
                    array.append(',');
                }
                array.append(lines.get(i));
            }
            array.append(']');
            ok = EventPostTask.send(topic, array.toString());
        }
        if (ok) {
            FILE.delete(file.getAbsolutePath());
        }
        if (config != null && config.getUploadListener() != null) {
            if (ok) {
                config.getUploadListener().onSuccess();
            } else {
                config.getUploadListener().onFail();
            }
        }
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = null;
        try {
            InputStream in = new FileInputStream(file);
            if (!UploadConfig.uploadEnabled) {
                in = new DecryptInputStream(in);
            }
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            FILE.close(reader);
        }
        return lines;
    }
}
