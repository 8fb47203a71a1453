/*
 * Pairs a task id with its download task so TaskRegistry can key the entry by getTaskId.
 */
package app.task;

public class TaskEntry {

    public DownloadTask2 task;
    public String taskId;

    public TaskEntry(String taskId, DownloadTask2 task) {
        this.taskId = taskId;
        this.task = task;
    }


    public DownloadTask2 getTask() {
        return task;
    }

    public String getTaskId() {
        return taskId;
    }

}
