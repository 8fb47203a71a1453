/*
 * Asks the server for one live room's status and, when the reply says that same room is closed,
 * removes its streamer through BookDigestManager on the current handler's thread. A static
 * isRequesting flag lets only one request run at a time. requestRoomStatus sets the flag before
 * fetching, and the HTTP callback clears it after handling any event.
 */
package action;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播间状态检测的辅助类
 */
public class LiveStatusChecker {
    /**
     * 直播间的状态值：直播中
     */
    public final static String STATUS_LIVING = "living";
    /**
     * 直播間的状态值：結束
     */
    public final static String STATUS_CLOSED ="closed";
    public final static String STATUS_LABEL_ZH_1 = "直播中";
    public final static String STATUS_LABEL_ZH_2 = "直播结束";

    /**
     * Shared by all callers. While it is true, further requestRoomStatus calls return at once and
     * their room ids are dropped, not queued.
     */
    public static boolean isRequesting;

    /**
     * Returns its own argument, so the if around setRequesting(true) always enters its body.
     */
    public static boolean setRequesting(boolean requesting) {
        isRequesting = requesting;
        return requesting;
    }
    public static void logLive(String s) {
        LOG.E("书架直播", s);
    }
    /**
     * roomId must be non-null, since the callback calls roomId.equals on it. A reply for a
     * different room, a nonzero code or a status other than closed changes nothing.
     */
    public static void requestRoomStatus(final String roomId) {
        if (isRequesting)
            return;
        if (setRequesting(true)) {
            HttpChannel httpChannel = new HttpChannel();
            logLive("请求直播间状态, start");
            httpChannel.setHttpEventCallback(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest request, int what, Object msg) {
                    switch (what) {
                        case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                            logLive("请求直播间状态，成功，data=" + msg);
                            String data = (String) msg;
                            if (!StringUtils.isNullString(data)) {
                                try {
                                    JSONObject obj = new JSONObject(data);
                                    int errorCode = obj.getInt("code");
                                    if (errorCode == 0) {
                                        JSONObject dataObj = obj.optJSONObject("data");
                                        String dataRoomId = dataObj == null ? null : dataObj.optString("roomId");
                                        // Rejects a reply for another room. A missing data object
                                        // gives null here, which never equals roomId.
                                        if (roomId.equals(dataRoomId)) {
                                            final String status = dataObj.optString("status");
                                            if (STATUS_CLOSED.equals(status) && APP.getCurrHandler() != null) {
                                                // Removal runs as a task posted to APP's current
                                                // handler. If there is no handler, the closed status
                                                // is ignored.
                                                APP.getCurrHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        BookDigestManager.getInstance().removeStreamer(roomId, status);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case PluginRely.HTTP_EVENT_ON_ERROR:
                            logLive("请求直播间状态，失败，data=" + msg);
                            break;
                    }
                    // Runs after every event type, not only finish and error, so the next request
                    // can start once any event arrives.
                    setRequesting(false);
                }
            });
            // The room id is appended directly to the base status URL before the common parameters
            // are added.
            String url = URL.URL_LIVING_STREAMER_STATUS + roomId;
            url = URL.appendURLParam(url);
            int method = 2;
            int condition = 1;
            httpChannel.fetchString(url, method, condition);
        }
    }
}
