/*
 * Builds the rows shown on a discovery screen, either as a fixed default set or from a server JSON
 * response. The no-argument constructor adds six rows, each with a title, a drawable and a
 * DiscoverUrls address. The String constructor instead fills rows from the response body with an
 * id, title, url, icon and focus settings. The two constructors do not chain, so a parsed list
 * never contains the defaults.
 */
package zalverel.discover;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.exception.JSONCodeException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverItems {
    /**
     * Rows in insertion order, which is the order they are listed.
     */
    public List<LineItemData> items = new ArrayList<LineItemData>();

    public DiscoverItems() {
        // 默认的初始化内容
        LineItemData lineItemData = new LineItemData();
        lineItemData.title = "圈子";
        lineItemData.resId = R.drawable.discover_icon_circle;
        lineItemData.url = DiscoverUrls.CHANNEL_FDA_URL;
        items.add(lineItemData);

        LineItemData freefLineItemData = new LineItemData();
        freefLineItemData.title = "今日免费";
        freefLineItemData.resId = R.drawable.discover_icon_free_today;
        freefLineItemData.url = DiscoverUrls.FREE_TODAY_URL;
        items.add(freefLineItemData);

        LineItemData signLineItemData = new LineItemData();
        signLineItemData.title = "签到";
        signLineItemData.resId = R.drawable.discover_icon_sign;
        signLineItemData.url = DiscoverUrls.SIGN_URL;
        items.add(signLineItemData);

        LineItemData taskLineItemData = new LineItemData();
        taskLineItemData.title = "任务";
        taskLineItemData.resId = R.drawable.discover_icon_mission;
        taskLineItemData.url = DiscoverUrls.TASK_URL;
        items.add(taskLineItemData);

        LineItemData activityLineItemData = new LineItemData();
        activityLineItemData.title = "活动";
        activityLineItemData.resId = R.drawable.discover_activity_task;
        activityLineItemData.url = DiscoverUrls.ACTIVITY_URL;
        items.add(activityLineItemData);

        LineItemData readerLineItemData = new LineItemData();
        readerLineItemData.title = "电纸书阅读器";
        readerLineItemData.resId = R.drawable.discover_icon_e_paper_book;
        readerLineItemData.url = DiscoverUrls.PRODUCT_URL;
        items.add(readerLineItemData);
    }

    private void parseFocus(LineItemData lineItemData, JSONObject obj) {
        // The opt calls give 0, false or an empty string for absent keys, so a partial focus
        // object still parses; lineItemData.focus must already be non-null.
        lineItemData.focus.styleId = obj.optInt("id");
        lineItemData.focus.selected = obj.optBoolean("isShow");
        lineItemData.focus.styleSuffix = obj.optString("paper");
        lineItemData.focus.style = obj.optString("style");
    }

    public DiscoverItems(String jsonResult) throws JSONException, JSONCodeException {
        JSONObject json = new JSONObject(jsonResult);
        // A non-zero code throws JSONCodeException carrying the server msg; if msg is absent,
        // getString throws JSONException instead.
        int code = json.getInt("code");
        if (code != 0) {
            String msg = json.getString("msg");
            throw new JSONCodeException(code, msg);
        } else {
            JSONArray bodyArr = json.getJSONArray("body");
            for (int i = 0; i < bodyArr.length(); i++) {
                JSONObject jsonItem = bodyArr.getJSONObject(i);
                LineItemData lineItemData = new LineItemData();
                lineItemData.id = jsonItem.optInt("id");
                lineItemData.title = jsonItem.optString("title");
                lineItemData.url = jsonItem.optString("url");
                lineItemData.icon = jsonItem.optString("icon");
                // Every body item must contain a "focus" object, because getJSONObject throws and
                // aborts the whole parse; the other item fields are optional.
                JSONObject focusObj = jsonItem.getJSONObject("focus");
                parseFocus(lineItemData, focusObj);
                items.add(lineItemData);
            }

        }
    }

}
