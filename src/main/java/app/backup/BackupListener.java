package app.backup;

/**
 * BackupUploadTask passes OperationType.BACKUP to these methods, not the upload task itself.
 */
public interface BackupListener {
    /**
     * 成功后返回任务
     *
     * @param task 任务对象
     */
    void onSuccess(OperationType task);

    /**
     * 失败后返回任务
     *
     * @param task 任务对象
     */
    void onFailure(OperationType task);
}
