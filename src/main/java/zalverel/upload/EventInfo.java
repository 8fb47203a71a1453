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
    /** The data as JSON text, when the event was made with text rather than a map. */
    public final String dataText;
    public final long time;

    public EventInfo(String type, String id, Map<String, String> data) {
        super(type);
        this.id = id;
        this.data = data;
        this.dataText = null;
        this.time = System.currentTimeMillis();
    }

    public EventInfo(String type, String id, String data) {
        super(type);
        this.id = id;
        this.data = null;
        this.dataText = data;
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
            if (dataText != null) {
                // text that is no JSON object is sent as a string
                Object value;
                try {
                    value = new JSONObject(dataText);
                } catch (JSONException e) {
                    value = dataText;
                }
                json.put("data", value);
            } else {
                json.put("data", data == null ? new JSONObject() : new JSONObject(data));
            }
        } catch (JSONException e) {
            LOG.e("EventInfo toJson::", e);
        }
        return json;
    }
}
