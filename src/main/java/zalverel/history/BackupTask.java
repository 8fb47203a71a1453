/*
 * Turns the upload task's numeric events into backup results. After the parent setup, configure
 * installs a listener that reports event 5 as success and event 0 as failure, both tagged BACKUP,
 * to the result listener.
 */
package zalverel.history;

import app.backup.UploadListener;
import app.backup.UploadTask;

public class BackupTask extends UploadTask {

    public TaskResultListener listener7;

    @Override
    public void configure(String url, String srcPath, String dstPath, boolean autoDelete) {
        super.configure(url, srcPath, dstPath, autoDelete);
        // The result listener is read as each event arrives, so setListener3 may be called before
        // or after configure. Other event codes are ignored.
        setListener(new UploadListener() {
            @Override
            public void onUploadEvent(int event, Object data) {
                switch (event) {
                    case 5:
                        if (listener7 != null) {
                            listener7.onSuccess(TaskType.BACKUP);
                        }
                        break;

                    case 0:
                        if (listener7 != null) {
                            listener7.onError(TaskType.BACKUP);
                        }
                        break;
                }
            }
        });
    }

    public void setListener3(TaskResultListener listener) {
        this.listener7 = listener;
    }
}
