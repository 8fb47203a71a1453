/*
 * Keeps named periodic tasks, each with a minimum interval in minutes and a next due time in
 * milliseconds, and fires a due task as a broadcast whose action is the task name. loadTasks must
 * run first: it builds taskMap from two JSON strings in shared preferences, the task definitions
 * and the saved due times, and schedules tasks that have no due time. checkAndTrigger and
 * updateInterval do nothing until taskMap exists. Both persist only the due times through
 * saveTasks; this class reads the task definitions but never writes them.
 */
package zalverel.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计划任务管理器
 */

public class ScheduleTaskManager {
    public class TaskInfo {
        public String name;//任务名称
        public int interval;//任务执行的最小时间间隔(单位：分钟)
        /**
         * A value of 0 means "not scheduled yet". checkAndTrigger skips such tasks, and loadTasks
         * assigns them a time.
         */
        public long timestamp = 0;//下次执行时间(单位：毫秒)
    }

    /**
     * Null until loadTasks runs. It is keyed by task name, so a duplicate name in the stored JSON
     * replaces the earlier entry.
     */
    public Map<String, TaskInfo> taskMap;

    public static final String KEY_TASK_INFO = "ScheduleTaskInfo";
    public static final String KEY_TASK_TIME = "ScheduleTaskTime";
    public static final String KEY_TASKS = "tasks";
    public static final String KEY_NAME = "name";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_TIMES = "times";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_TASK_ROOT = "ScheduleTask";
    public static final int MIN_INTERVAL = 60;//执行的最小间隔时间(单位：分钟)

    public void loadTasks(Context context) {
        // Loads only once; later calls keep the in-memory state even if the preferences have
        // changed.
        if (taskMap != null) {
            return;
        }

        taskMap = new ArrayMap<String, TaskInfo>();

        String taskData = "";
        String timeData = "";
        try {
            SharedPreferences sp = context.getSharedPreferences("com.torbedor.iReader.SharedPreferences", SplashAdManager.getMultiProcessMode());
            if (sp != null) {
                taskData = sp.getString(KEY_TASK_INFO, "");
                timeData = sp.getString(KEY_TASK_TIME, "");
            }
        } catch (Exception e) {
            // On failure taskMap stays empty but non-null, so later calls neither retry nor
            // trigger anything.
            return;
        }

        // Expects {"tasks":[{"name":…,"interval":…}]} and then
        // {"times":[{"name":…,"timestamp":…}]}. An empty string throws JSONException, which keeps
        // whatever was added before the error.
        try {
            JSONObject taskObj = new JSONObject(taskData);
            JSONArray taskArr = taskObj.getJSONArray(KEY_TASKS);
            int len = taskArr.length();
            for (int i = 0; i < len; i++) {
                TaskInfo info = new TaskInfo();
                JSONObject obj = taskArr.getJSONObject(i);
                info.name = obj.getString(KEY_NAME);
                info.interval = obj.getInt(KEY_INTERVAL);
                // For example, a stored interval of 30 becomes 60.
                if (info.interval < MIN_INTERVAL) {//间隔小于最小间隔时间，就使用最小间隔时间
                    info.interval = MIN_INTERVAL;
                }
                info.timestamp = 0;
                taskMap.put(info.name, info);
            }


            taskObj = new JSONObject(timeData);
            taskArr = taskObj.getJSONArray(KEY_TIMES);
            len = taskArr.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = taskArr.getJSONObject(i);
                String name = obj.getString(KEY_NAME);
                long timestamp = obj.getLong(KEY_TIMESTAMP);
                // Saved times whose name is not among the loaded tasks are dropped.
                TaskInfo info = taskMap.get(name);
                if (info != null) {
                    info.timestamp = timestamp;
                }
            }

        } catch (JSONException e) {
        }

        long timestamp = System.currentTimeMillis();

        Boolean bSave = false;
        Iterator it = taskMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            TaskInfo info = (TaskInfo) entry.getValue();

            if (info.timestamp == 0) {
                // Example: interval 60 gives now + 3,600,000 ms, so a newly seen task first fires
                // one full interval after loading, not immediately.
                info.timestamp = timestamp + info.interval * 60 * 1000;
                bSave = true;
            }
        }

        if (bSave) {
            saveTasks(context);
        }
    }

    public void checkAndTrigger(Context context) {
        LOG.D("schedule2", "checkAndTrigger mTaskInfo: " + taskMap);
        if (taskMap == null) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        Boolean bStore = false;
        Iterator it = taskMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            TaskInfo info = (TaskInfo) entry.getValue();
            // Fires when the task is overdue, or when its due time lies more than one interval
            // ahead, such as after the clock is set back; a stored 0 is skipped.
            if (info.timestamp != 0 && (info.timestamp < timestamp || info.timestamp > timestamp + info.interval * 60 * 1000)) {
                bStore = true;
                // Reschedules from now, not from the old due time, so several missed periods
                // produce only one broadcast.
                info.timestamp = timestamp + info.interval * 60 * 1000;
                LOG.D("schedule2", "checkAndTrigger sendBroadcast name: " + info.name);
                context.sendBroadcast(new Intent(info.name));
            }
        }

        if (bStore) {
            saveTasks(context);
        }
    }

    public void updateInterval(Context context, String name, int interval) {
        // Intervals below the minimum are rejected here, whereas loadTasks clamps them to 60.
        if (taskMap == null || name == null || interval < MIN_INTERVAL) {
            return;
        }
        TaskInfo info = taskMap.get(name);
        if (info == null) {
            return;
        }

        // Shifts the due time by the difference between the intervals. Example: due at T with
        // interval 60, changed to 120, becomes due at T + 60 minutes.
        info.timestamp = info.timestamp + (interval - info.interval) * 60 * 1000;
        info.interval = interval;

        saveTasks(context);
    }

    @SuppressLint("ApplySharedPref")
    private void saveTasks(Context context) {
        if (taskMap == null) {
            return;
        }

        String value = "";
        JSONObject dataObj = new JSONObject();
        JSONArray arr = new JSONArray();
        int pos = 0;
        try {
            Iterator it = taskMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                TaskInfo info = (TaskInfo) entry.getValue();
                JSONObject obj = new JSONObject();
                obj.put(KEY_NAME, info.name);
                obj.put(KEY_TIMESTAMP, info.timestamp);
                arr.put(pos++, obj);
            }

            // If building the JSON fails, value stays "" and that empty string is stored;
            // loadTasks then finds no saved times.
            dataObj.put(KEY_TIMES, arr);
            value = dataObj.toString();
        } catch (JSONException e) {
        }

        try {
            SharedPreferences sp = context.getSharedPreferences("com.torbedor.iReader.SharedPreferences", SplashAdManager.getMultiProcessMode());
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(KEY_TASK_TIME, value);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }
}
