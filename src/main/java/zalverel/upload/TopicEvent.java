package zalverel.upload;

import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event sent under a log topic (LogTopics) with its parameters.
 */
public class TopicEvent extends UploadEvent {

    public static final String TYPE_TOPIC = "topic";

    public final String topic;
    public final Map<String, String> params;
    public final long time;

    public TopicEvent(String topic, Map<String, String> params) {
        super(TYPE_TOPIC);
        this.topic = topic == null ? "" : topic;
        this.params = params;
        this.time = System.currentTimeMillis();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("topic", topic);
            json.put("ts", time);
            json.put("sn", sequenceNumber);
            json.put("params", params == null ? new JSONObject() : new JSONObject(params));
        } catch (JSONException e) {
            LOG.e("TopicEvent toJson::", e);
        }
        return json;
    }
}
