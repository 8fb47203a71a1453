/*
 * Turns a JSON reply into a ReadActivityInfo holding an activity id, a jump link and reading
 * times, or null when the reply has no usable activity.
 */
package action;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class ReadActivityInfo {
    public static class WeekTime {
        public int readTime;
        public int listenTime;
    }
    public String activityId;
    public String jumpUrl;
    public int readingTime = 0;
    public int totalTime = -1; //默认 -1
    /**
     * Null when the reply has no weekTimelong object.
     */
    public WeekTime weekTime;
    public int todayReadTime = 0;

    /**
     * Returns null for empty text, a nonzero code, a missing body, an absent or JSON-null
     * activityId, or any parse exception. For example, a reply with code 0 and a body holding only
     * activityId "a" and totalTime 30 gives readingTime 0, todayReadTime 0, totalTime 30 and a
     * null weekTime.
     */
    public static ReadActivityInfo parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            ReadActivityInfo readActivity = new ReadActivityInfo();
            JSONObject obj = new JSONObject(data);
            int code = obj.getInt("code");
            JSONObject body = obj.optJSONObject("body");
            if (code == 0 && body != null && !body.isNull("activityId")) {
                JSONObject weekTimelong = body.optJSONObject("weekTimelong");
                if (weekTimelong != null) {
                    readActivity.weekTime = new WeekTime();
                    readActivity.weekTime.readTime = weekTimelong.optInt("read", 0);
                    readActivity.weekTime.listenTime = weekTimelong.optInt("listen", 0);
                }
                readActivity.activityId = body.optString("activityId");
                readActivity.jumpUrl = body.optString("jumpUrl");
                readActivity.readingTime = body.optInt("readingTime", 0);
                readActivity.totalTime = body.optInt("totalTime", -1);

                JSONObject js = body.optJSONObject("todayTimelong");
                if (js != null) {
                    readActivity.todayReadTime = js.optInt("read", 0);
                }
                return readActivity;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }
}
