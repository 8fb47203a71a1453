package zalverel.upload;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.tools.LOG;

/**
 * Sends collected events at once, without the cache file: one event, or a JSON array of them.
 * The config's upload listener hears how it went. Also the one place that posts event data to the
 * collection server: the URL the server's tracker config gave (see TxtUploader); without one
 * nothing is sent and the send counts as failed.
 */
public class EventPostTask implements Runnable {

    public final String content;
    public final EventConfig config;

    public EventPostTask(TopicEvent event, EventConfig config) {
        this("[" + event.toJsonString() + "]", config);
    }

    public EventPostTask(String jsonArray, EventConfig config) {
        this.content = jsonArray;
        this.config = config;
    }

    @Override
    public void run() {
        boolean ok = send(config == null ? "" : config.getTopic(), content);
        if (config != null && config.getUploadListener() != null) {
            if (ok) {
                config.getUploadListener().onSuccess();
            } else {
                config.getUploadListener().onFail();
            }
        }
    }

    public static String getUploadUrl() {
        return SPHelperTemp.getInstance().getString(UploadConfig.KEY_UPLOAD_URL, "");
    }

    /**
     * Posts a JSON array of events under topic as a form (topic, data); true on HTTP 200.
     */
    public static boolean send(String topic, String jsonArray) {
        String url = getUploadUrl();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(jsonArray)) {
            return false;
        }
        try {
            HttpSender sender = new HttpSender(HttpSender.METHOD_POST);
            ArrayMap<String, String> form = new ArrayMap<>();
            form.put("topic", topic == null ? "" : topic);
            form.put("data", jsonArray);
            sender.setFormParams(form);
            HttpResponse response = sender.request(url);
            return response != null && response.isSuccess();
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }
}
