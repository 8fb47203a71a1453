package zalverel.alarm;

/**
 * Receives what the timed config channel delivers: a task's content when the task is due, and
 * the events the channel reports.
 */
public interface AlarmScheduler {

    /**
     * Task channelType is due: interval is its period in seconds, value the content it fetched
     * (its cache file is msg2).
     */
    void onEvent(int channelType, int interval, String version, String msg2, String value);

    void onTaskEvent(int taskId, String taskName, String description, String oldValue, String newValue);
}
