package zalverel.upload;

import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collected event ("eventInfo") or page view ("pageInfo") with its id and data, stamped with
 * the time it was made.
 */
public class EventInfo extends UploadEvent {

    public final String id;
    public final Map<String, String> data;
    public final long time;

    public EventInfo(String type, String id, Map<String, String> data) {
        super(type);
        this.id = id;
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
            json.put("id", id == null ? "" : id);
            json.put("ts", time);
            json.put("sn", sequenceNumber);
            json.put("data", data == null ? new JSONObject() : new JSONObject(data));
        } catch (JSONException e) {
            LOG.e("EventInfo toJson::", e);
        }
        return json;
    }
}
