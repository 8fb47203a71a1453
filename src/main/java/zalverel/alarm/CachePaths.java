package zalverel.alarm;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.io.File;

/**
 * The files where the timed config tasks keep their state, one per task id: the task's JSON
 * (task, interval, version, preTime, flag and data, the content the server sent). The getters
 * read the data of a task; putString replaces it.
 */
public class CachePaths {

    public static final String DATA_KEY = "data";

    private static final CachePaths instance = new CachePaths();

    public static CachePaths getInstance() {
        return instance;
    }

    /** The cache file of task id. */
    public String getTaskPath(String id) {
        return PATH.getWorkDir() + "alarm" + File.separator + id;
    }

    public synchronized void saveTask(String id, String json) {
        if (json == null) {
            return;
        }
        try {
            FILE.writeFile(json.getBytes("UTF-8"), getTaskPath(id));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /** The task's JSON, or null when it has no readable file. */
    private synchronized JSONObject readTask(String id) {
        String text = FILE.read(getTaskPath(id));
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** The content task id holds, "" when none. */
    public String getString(String id) {
        JSONObject task = readTask(id);
        return task == null ? "" : task.optString(DATA_KEY, "");
    }

    public String getCachedString(String id) {
        return getString(id);
    }

    public String getCachedValue(String id) {
        return getString(id);
    }

    public String getPath(String id) {
        return getString(id);
    }

    /** Replaces the content of task id, keeping the rest of its state. */
    public synchronized void putString(String id, String value) {
        JSONObject task = readTask(id);
        try {
            if (task == null) {
                task = new JSONObject();
                task.put("task", id);
            }
            task.put(DATA_KEY, value);
            saveTask(id, task.toString());
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Hands the content task id holds to the scheduler again, as when the task is due, so it is
     * applied anew. Nothing happens for a task without content, or before the channel is set up.
     */
    public void tryRun(String id) {
        JSONObject task = readTask(id);
        if (task == null || TextUtils.isEmpty(task.optString(DATA_KEY)) || AlarmChannel.getInstance().getConfig() == null) {
            return;
        }
        AlarmChannel.getInstance().reportTask(Integer.parseInt(id), task.optInt("interval"),
                task.optString("version"), getTaskPath(id), task.optString(DATA_KEY));
    }
}
