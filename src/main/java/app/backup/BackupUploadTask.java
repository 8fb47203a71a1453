/*
 * Adapts an upload task's events to a BackupListener. configure installs an upload listener that
 * maps event 5 to onSuccess and event 0 to onFailure, each with OperationType.BACKUP, and ignores
 * every other event. The callback is read when an event arrives, so it may be set before or after
 * configure. Calling setListener after configure replaces this mapping.
 */
package app.backup;

public class BackupUploadTask extends UploadTask {

    public BackupListener callback;

    public static BackupListener getCallback(BackupUploadTask task) {
        return task.callback;
    }

    @Override
    public void configure(String filePath, String url, String formName, boolean deleteAfter) {
        super.configure(filePath, url, formName, deleteAfter);
        this.setListener(new UploadListener() {

            @Override
            public void onUploadEvent(int event, Object msg) {
                switch (event) {
                    case 5:
                        if (getCallback(BackupUploadTask.this) != null) {
                            getCallback(BackupUploadTask.this).onSuccess(OperationType.BACKUP);
                        }
                        break;
                    case 0:
                        if (getCallback(BackupUploadTask.this) != null) {
                            getCallback(BackupUploadTask.this).onFailure(OperationType.BACKUP);
                        }
                        break;
                }
            }
        });
    }

    public void setCallback(BackupListener callback) {
        this.callback = callback;
    }
}
