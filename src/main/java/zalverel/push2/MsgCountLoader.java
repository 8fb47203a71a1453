/*
 * Fetches unread counts for the notice, message and community categories over HttpChannel and
 * reports them through Callback2. load must run first, since it stores the callback that
 * onHttpEvent and parseResponse use.
 */
package zalverel.push2;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.push.MsgCenterManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MsgCountLoader implements HttpEventCallback {
    public HttpChannel channel;
    public Callback2 callback;

    private void parseResponse(String data) {
        try {
            JSONObject root = new JSONObject(data);
            int code = root.getInt("code");
            // A non-zero code is reported as a JSONCodeException carrying the server msg; a
            // missing msg throws instead and reaches onFailure through the catch.
            if (code != 0) {
                String msg = root.getString("msg");
                callback.onFailure(new JSONCodeException(code, msg));
                return;
            }
            JSONObject body = root.getJSONObject("body");
            String[] category = {"notice", "message", "community"};
            List<MsgCount> ret = new ArrayList<>();
            for (String c : category) {
                // A missing category object makes the next line throw, so the whole response is
                // reported as a failure; a missing num or timestamp reads as 0.
                JSONObject json = body.optJSONObject(c);
                int num = json.optInt("num");
                long timestamp = json.optLong("timestamp");
                ret.add(new MsgCount(c, num, timestamp));
            }
            long interval = body.optLong("interval");
            // interval arrives in seconds and is stored in milliseconds, for example 30 becomes
            // 30000.
            MsgCenterManager.getInstance().setCommunityTipInterval(interval * 1000);
            // onSuccess runs inside the try, so an exception it throws is also passed to
            // onFailure.
            callback.onSuccess(ret);
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    public void load(String url, Callback2 cb) {
        callback = cb;
        channel = new HttpChannel();
        channel.setOnHttpEventListener(this);
        url = URL.appendURLParamNoSign(url);
        channel.requestUrl(url);
    }

    @Override
    public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
        // 0: connection error, 5: response loaded
        if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
            // Any event other than these two leaves the callback uncalled.
            callback.onFailure(new Exception("我的信息更新失败"));
        } else if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
            String body = (String) data;
            parseResponse(body);
        }
    }

    public static interface Callback2 {

        void onSuccess(List<MsgCount> report);

        void onFailure(Exception e);
    }

    public class MsgCount {
        public String type;
        public int count;
        public long timestamp;

        public MsgCount(String type, int count, long timestamp) {
            this.type = type;
            this.count = count;
            this.timestamp = timestamp;
        }
    }
}
