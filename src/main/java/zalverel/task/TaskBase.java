package zalverel.task;

import android.os.Looper;

import com.torbedor.iReader.app.APP;

/**
 * Base of the chapter download tasks: keeps the task's status and its two callbacks, and delivers
 * the end of the task (success or failure, with its result) to both on the main thread.
 */
public abstract class TaskBase implements ChapterTask, Cloneable {

    public static final int STATUS_WAIT = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_CANCELLED = 3;
    public static final int STATUS_FINISHED = 4;

    public int status = STATUS_WAIT;
    /** The owner's callback. */
    public DownloadCallback callback;
    /** The callback of whoever started the task and waits on it. */
    public DownloadCallback resultCallback;
    /** The raw response a task fetched, parsed by parseResponse. */
    public String response;

    @Override
    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public DownloadCallback getCallback() {
        return callback;
    }

    @Override
    public void setResultCallback(DownloadCallback callback) {
        this.resultCallback = callback;
    }

    @Override
    public DownloadCallback getResultCallback() {
        return resultCallback;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public boolean isCancelled() {
        return status == STATUS_CANCELLED;
    }

    @Override
    public void execute() {
        status = STATUS_RUNNING;
    }

    @Override
    public void pause() {
        status = STATUS_PAUSED;
    }

    @Override
    public void resume() {
        status = STATUS_RUNNING;
    }

    @Override
    public void cancel() {
        status = STATUS_CANCELLED;
    }

    /**
     * Cancels the task and reports it as failed.
     */
    public void cancelAndNotifyFailure() {
        cancel();
        notifyFinished(false, null);
    }

    /**
     * Ends the task as failed, without a reason.
     */
    public void abort() {
        notifyFinished(false, null);
    }

    /**
     * The work is done: the response is parsed into the result.
     */
    public void onSuccess() {
        parseResponse();
    }

    /**
     * Turns the response into the task's result and finishes; the raw response is the result here.
     */
    public void parseResponse() {
        notifyFinished(true, response);
    }

    public void notifyFinished() {
        notifyFinished(true, response);
    }

    public void notifyFailure() {
        notifyFinished(false, null);
    }

    /**
     * Same as notifyFailure.
     */
    public void notifyFailed() {
        notifyFailure();
    }

    public void notifyFinished(boolean success, Object result) {
        cleanup();
        deliverResult(success, result);
    }

    /**
     * Marks the task as ended; a cancelled task stays cancelled.
     */
    public void cleanup() {
        if (status != STATUS_CANCELLED) {
            status = STATUS_FINISHED;
        }
    }

    /**
     * Same as cleanup.
     */
    public void releaseResources() {
        cleanup();
    }

    /**
     * Tells the owner's callback, then the waiting one. Both run on the main thread: at once when
     * the task ends there, else posted to it.
     */
    public void deliverResult(final boolean success, final Object result) {
        final DownloadCallback owner = callback;
        final DownloadCallback waiting = resultCallback;
        if (owner == null && waiting == null) {
            return;
        }
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (owner != null) {
                    owner.onResult(TaskBase.this, success, result);
                }
                if (waiting != null) {
                    waiting.onResult(TaskBase.this, success, result);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            APP.getMainHandler().post(deliver);
        }
    }

    /**
     * A copy that can be run again: it starts waiting, keeps the owner's callback and drops the
     * waiting one.
     */
    @Override
    public TaskBase clone() throws CloneNotSupportedException {
        TaskBase copy = (TaskBase) super.clone();
        copy.status = STATUS_WAIT;
        copy.resultCallback = null;
        return copy;
    }
}
