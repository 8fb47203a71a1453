package zalverel.task;

/**
 * The chapter-fee side's name for a TaskCallback: told once a fee or resource task has ended.
 */
public interface TaskListener extends TaskCallback {
}
