/*
 * Holds named tasks, each with an interval, read from and written to JSON of the form
 * {"tasks":[{"name":...,"interval":...}]}. parseTasks skips entries with no name or with an
 * interval of 0 or less, and a later entry with the same name replaces an earlier one. toString
 * writes the same shape back, so fromJson(toString()) restores every task with a name and a
 * positive interval. getInterval returns 0 for unknown names, and setTaskInterval creates or
 * updates a task.
 */
package app.core;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskConfig {

    public Map<String, Task> tasks;

    public TaskConfig() {
        tasks = new ArrayMap<>();
    }

    public TaskConfig(ArrayMap<String, Task> tasks) {
        this.tasks = tasks;
    }

    public static ArrayMap<String, Task> parseTasks(String data) {
        ArrayMap<String, Task> result = new ArrayMap<>();
        if (TextUtils.isEmpty(data)) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(data);
            JSONArray tasks = json.getJSONArray("tasks");
            // getJSONArray throws when "tasks" is missing or is not an array, and the catch then
            // returns the empty map.
            if (tasks == null || tasks.length() < 1) {
                return result;
            }
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject taskJson = tasks.optJSONObject(i);
                Task task = Task.fromJson(taskJson);
                if (task == null) {
                    continue;
                }
                // Tasks are keyed by name, so duplicates keep the last entry.
                result.put(Task.nameOf(task), task);
            }
            return result;
        } catch (Exception es) {
            // Returns whatever tasks were put before the exception.
            return result;
        }
    }

    public static TaskConfig fromJson(String data) {
        if (TextUtils.isEmpty(data)) {
            // Empty input gives null, while non-empty input that fails to parse gives a TaskConfig
            // with no tasks.
            return null;
        }
        ArrayMap<String, Task> tasks = parseTasks(data);
        return new TaskConfig(tasks);
    }

    public boolean hasTask(String name) {
        return tasks.containsKey(name);
    }

    public int getInterval(String name) {
        Task task = tasks.get(name);
        // Tasks parsed from JSON always have intervals above 0, but setTaskInterval can store any
        // value, 0 included.
        return task == null ? 0 : Task.intervalOf(task);
    }

    @Override
    public String toString() {
        JSONObject result = null;
        try {
            JSONArray taskJsons = new JSONArray();
            for (Task task : tasks.values()) {
                if (task == null) {
                    continue;
                }
                JSONObject taskJson = Task.toJson(task);
                if(taskJson == null) {
                    continue;
                }
                taskJsons.put(taskJson);
            }
            result = new JSONObject();
            result.put("tasks", taskJsons);
        } catch (Exception ex) {}
        // Returns null if building the JSON throws.
        return result != null ? result.toString() : null;
    }

    public void setTaskInterval(String name, int interval) {
        Task task = tasks.get(name);
        if (task == null) {
            // No range check is made here, unlike fromJson, which rejects intervals of 0 or less.
            task = new Task(name, interval);
            tasks.put(name, task);
        } else {
            Task.setInterval(task, interval);
        }
    }

    public static class Task {
        public String name;
        public int interval;
        public Task(String name, int interval) {
            this.name = name;
            this.interval = interval;
        }

        public static String nameOf(Task task) {
            return task.name;
        }

        public static int intervalOf(Task task) {
            return task.interval;
        }

        public int getInterval() {
            return interval;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the value it just stored.
         */
        public static int setInterval(Task task, int internal) {
            task.interval = internal;
            return internal;
        }

        public static JSONObject toJson(Task task) {
            return task.toJsonObject();
        }

        private JSONObject toJsonObject() {
            JSONObject result = null;
            try {
                result = new JSONObject();
                result.put("name", name);
                result.put("interval", interval);
            } catch (Exception ex) {}
            return result;
        }

        public static Task fromJson(JSONObject json) {
            String name = json.optString("name");
            int interval = json.optInt("interval");
            // optString gives "" for a missing name and optInt gives 0 for a missing or
            // non-numeric interval, so {"name":"a"} and {"name":"a","interval":0} are both
            // rejected.
            if (TextUtils.isEmpty(name) || interval <= 0) {
                return null;
            }
            return new Task(name, interval);
        }
    }
}
