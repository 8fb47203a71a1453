/*
 * Handles the gift-request HTTP response. On a finished string reply it parses the JSON. When code
 * is not "0" it shows the server's msg as a toast, if there is one, and stops. Otherwise it turns
 * the body object into a ChapterActInfo and posts it, with this listener, to the current handler
 * as a ShowDrawResultTask. The chapter index given at construction is carried along for that task.
 */
package zalverel.chapterdraw;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawHttpListener implements HttpEventCallback {
    public final ChapterRecController controller;
    public final String chapterIndex;

    public DrawHttpListener(ChapterRecController controller, String chapterIndex) {
        this.controller = controller;
        this.chapterIndex = chapterIndex;
    }

    @Override
    public void onHttpEvent(HttpRequest task, int state, Object data) {
        // Every other event state is ignored, so failures produce no toast or retry here.
        if (state == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
            if (data == null) {
                return;
            }
            if (!(data instanceof String)) {
                return;
            }
            try {
                JSONObject json = new JSONObject((String) data);
                // A missing code key makes getString throw a JSONException, which the catch below
                // logs.
                if (!"0".equals(json.getString("code"))) {
                    String msg = json.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        APP.showToast(msg);
                    }
                    return;
                }
                JSONObject body = json.optJSONObject("body");
                if (null == body) {
                    return;
                }
                DrawActivityData.ChapterActInfo actInfo = JSON.parseObject(body.toString(), DrawActivityData.ChapterActInfo.class);
                // Posted so the result is handled on the handler's thread rather than in the HTTP
                // callback.
                APP.getCurrHandler().post(new ShowDrawResultTask(this, actInfo));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
