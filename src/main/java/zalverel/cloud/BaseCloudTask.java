/*
 * Base for cloud note requests that run on their own thread, where only the most recently started
 * task may go on. Each reset stamps the shared static lastStartTime with the current uptime and
 * copies it into taskToken, so canProceed stays true only until another task starts or
 * refreshStartTime moves the stamp. run opens an HttpChannel and calls the subclass's sendRequest,
 * or reports onError(0) when uniqueId is blank.
 */
package zalverel.cloud;

import android.os.SystemClock;

import com.torbedor.net.HttpChannel;

import zalverel.account.LoginChecker;
import app.cloud.model.NotesCallback;
import app.util2.StringUtils;

import java.util.ArrayList;

public abstract class BaseCloudTask extends Thread implements LoginChecker {

    public static long lastStartTime = 0;
    public long taskToken = 0;
    public ArrayList<Long> ids;
    public String bookUnique;
    public String syncKey;
    public String uniqueId;
    public NotesCallback listener;
    public HttpChannel channel;

    public static void refreshStartTime() {
        synchronized (BaseCloudTask.class) {
            lastStartTime = SystemClock.uptimeMillis();
        }
    }

    public BaseCloudTask(ArrayList<Long> ids, String uniqueId, String syncKey, String bookUnique) {
        this.ids = ids;
        this.bookUnique = bookUnique;
        this.uniqueId = uniqueId;
        this.syncKey = syncKey;
    }

    public void setListener(NotesCallback callback) {
        listener = callback;
    }

    @Override
    public boolean canProceed() {
        synchronized (BaseCloudTask.class) {
            // Example: task A resets at 1000 ms and task B at 1500 ms; lastStartTime is then 1500,
            // so A gets false and B gets true.
            return lastStartTime == taskToken;
        }
    }

    @Override
    public void reset() {
        synchronized (BaseCloudTask.class) {
            taskToken = lastStartTime = SystemClock.uptimeMillis();
            // start is called while holding the class lock, and a Thread can be started only once,
            // so calling execute or reset twice on one object throws IllegalThreadStateException.
            start();
        }
    }

    /**
     * Starts the task as the newest one, see reset.
     */
    public void execute() {
        reset();
    }

    @Override
    public void run() {
        channel = new HttpChannel();
        if (StringUtils.isBlank(uniqueId)) {
            if (null != listener) {
                listener.onError(0);
            }
        } else {
            sendRequest();
        }
    }

    public abstract void sendRequest();

    public void cancel() {
        synchronized (BaseCloudTask.class) {
            if (null != channel) {
                channel.cancel();
            }
            channel = null;
        }
    }
}
