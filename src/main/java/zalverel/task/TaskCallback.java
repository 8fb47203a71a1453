package zalverel.task;

/**
 * Told once a task has ended: finished is true when it succeeded, data is its result (or the
 * reason it failed).
 */
public interface TaskCallback {

    void onTaskFinish(Task task, boolean finished, Object data);
}
