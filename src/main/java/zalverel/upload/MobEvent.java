package zalverel.upload;

import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of an extended collection scene: its topic (may be empty), data type, id and data,
 * given as JSON text or as a map.
 */
public class MobEvent extends UploadEvent {

    public static final String TYPE_MOB = "mob";

    public final String topic;
    public final int dataType;
    public final String id;
    public final Object data;
    public final long time;

    public MobEvent(String topic, int dataType, String id, String data) {
        this(topic, dataType, id, (Object) data);
    }

    public MobEvent(String topic, int dataType, String id, Map<String, String> data) {
        this(topic, dataType, id, (Object) data);
    }

    private MobEvent(String topic, int dataType, String id, Object data) {
        super(TYPE_MOB);
        this.topic = topic == null ? "" : topic;
        this.dataType = dataType;
        this.id = id == null ? "" : id;
        this.data = data;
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
            json.put("type", type);
            json.put("topic", topic);
            json.put("data_type", dataType);
            json.put("event_id", id);
            json.put("ts", time);
            json.put("sn", sequenceNumber);
            if (data instanceof Map) {
                json.put("params", new JSONObject((Map) data));
            } else if (data != null) {
                json.put("params", data.toString());
            }
        } catch (JSONException e) {
            LOG.e("MobEvent toJson::", e);
        }
        return json;
    }
}
