/*
 * Keeps one process-wide table of task entries keyed by task id, created lazily through
 * getInstance. The LinkedHashMap keeps entries in insertion order. Adding an entry whose id is
 * already present replaces the old entry but keeps its original position, and removing an unknown
 * id does nothing.
 */
package app.task;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskRegistry {

    public static TaskRegistry instance;
    public Map<String, TaskEntry> tasks;

    public TaskRegistry() {
        initTasks();
    }

    public static TaskRegistry getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a registry.
            synchronized (TaskRegistry.class) {
                if (instance == null) {
                    instance = new TaskRegistry();
                }
            }
        }
        return instance;
    }

    private void initTasks() {
        if (tasks == null) tasks = new LinkedHashMap<>();
    }


    /**
     * Returns null for an id that was never added or has been removed.
     */
    public TaskEntry getTask(String taskId) {
        return tasks.get(taskId);
    }


    public synchronized void ensureTask(String taskId) {

    }


    public synchronized void removeTask(String taskId) {
        tasks.remove(taskId);
    }

    public synchronized void addTask(TaskEntry entry) {
        tasks.put(entry.getTaskId(), entry);
    }
}
