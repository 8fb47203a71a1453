package zalverel.upload;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one real-time event at once, without a cache. Subclasses hear the outcome through
 * onUploadSuccess and onUploadFailure; a config set with setConfig gives the topic and its upload
 * listener hears it too.
 */
public class UploadTask implements Runnable {

    public String topic = "";
    public JSONObject payload = new JSONObject();
    public EventConfig config;

    /** An event id with its data. */
    public UploadTask(String id, Map<String, String> data) {
        put("event_id", id);
        put("ts", System.currentTimeMillis());
        put("params", data == null ? new JSONObject() : new JSONObject(data));
    }

    /** An event id with its data as JSON text; text that is no JSON object is sent as a string. */
    public UploadTask(String id, String data) {
        put("event_id", id);
        put("ts", System.currentTimeMillis());
        Object params;
        try {
            params = new JSONObject(data);
        } catch (Exception e) {
            params = data;
        }
        put("params", params);
    }

    /** The data of a collection scene (named by sceneName) rather than of one event. */
    public UploadTask(String sceneName, Map<String, String> data, boolean byScene) {
        put("scene", sceneName);
        put("ts", System.currentTimeMillis());
        put("params", data == null ? new JSONObject() : new JSONObject(data));
    }

    /** An event under a topic whose data is already built ({event_id, params}). */
    public UploadTask(String topic, String id, JSONObject data) {
        this.topic = topic == null ? "" : topic;
        if (data != null) {
            payload = data;
        } else {
            put("event_id", id);
        }
        put("ts", System.currentTimeMillis());
    }

    /** An event under a topic with its parameters. */
    public UploadTask(String topic, String id, JSONObject params, boolean withParams) {
        this.topic = topic == null ? "" : topic;
        put("event_id", id);
        put("ts", System.currentTimeMillis());
        put("params", params == null ? new JSONObject() : params);
    }

    public void setConfig(EventConfig config) {
        this.config = config;
        if (config != null && config.getTopic() != null && topic.length() == 0) {
            topic = config.getTopic();
        }
    }

    private void put(String key, Object value) {
        try {
            payload.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            LOG.e("UploadTask::", e);
        }
    }

    @Override
    public void run() {
        boolean ok = EventPostTask.send(topic, "[" + payload.toString() + "]");
        if (ok) {
            onUploadSuccess();
        } else {
            onUploadFailure();
        }
        if (config != null && config.getUploadListener() != null) {
            if (ok) {
                config.getUploadListener().onSuccess();
            } else {
                config.getUploadListener().onFail();
            }
        }
    }

    public void onUploadSuccess() {
    }

    public void onUploadFailure() {
    }
}
