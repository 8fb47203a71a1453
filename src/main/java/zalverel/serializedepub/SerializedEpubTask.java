/*
 * Base for serialized-epub tasks. It wraps the TaskBase lifecycle calls (execute, deliverResult,
 * cancel, pause and resume) with log lines tagged SERIALIZEDEPUB that name the task and its key.
 * It also adds fail, which cleans up and delivers a JSON error object. Subclasses must supply
 * getTaskId and getTaskKey, and every log line and error report reads the key.
 */
package zalverel.serializedepub;

import com.torbedor.iReader.tools.LOG;

import zalverel.task.TaskBase;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SerializedEpubTask extends TaskBase {

    @Override
    public void execute() {
        super.execute();
        LOG.D("SERIALIZEDEPUB", "execute task " + toString() + ", taskKey=" + getTaskKey());
    }

    @Override
    public void deliverResult(boolean isSuccess, Object reuslt) {
        // Logging runs after the base delivery, so it comes after whatever the callback does.
        super.deliverResult(isSuccess, reuslt);
        if (isSuccess) {
            LOG.D("SERIALIZEDEPUB", "finish task " + toString() + " success " + ",taskKey=" + getTaskKey());
        } else {
            LOG.E("SERIALIZEDEPUB", "finish task " + toString() + " fail " + ",taskKey=" + getTaskKey());
        }
    }

    /**
     * 获取taskId
     * @return 任务id
     */
    public abstract int getTaskId();

    /**
     * 获取taskKey
     * @return taskId唯一key
     */
    public abstract String getTaskKey();

    /**
     * 任务执行失败
     * @param reason 失败原因
     */
    public void fail(Object reason) {
        // The delivered error holds task, taskKey and reason. reason is stored as given, so it may
        // be a string or another task's result object.
        cleanup();;
        JSONObject responseError = new JSONObject();
        // A failed put is only logged; deliverResult is still called with whatever fields were added.
        try {
            responseError.put("task", toString());
            responseError.put("taskKey", getTaskKey());
            responseError.put("reason", reason);
        } catch (JSONException e) {
            LOG.e(e);
        }
        deliverResult(false, responseError);
    }

    @Override
    public SerializedEpubTask clone() throws CloneNotSupportedException {
        return (SerializedEpubTask) super.clone();
    }

    @Override
    public void cancel() {
        super.cancel();
        LOG.E("SERIALIZEDEPUB", "cancel task " + toString() + ", taskKey=" + getTaskKey());
    }

    @Override
    public void pause() {
        super.pause();
        LOG.E("SERIALIZEDEPUB", "pause task " + toString() + " ,taskKey=" + getTaskKey());
    }

    @Override
    public void resume() {
        super.resume();
        LOG.D("SERIALIZEDEPUB", "resume task " + toString() + " ,taskKey=" + getTaskKey());
    }

    @Override
    public String toString() {
        // Class name plus hex identity hash, such as DrmTokenTask@1a2b3c, so log lines tell
        // instances apart.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

}
