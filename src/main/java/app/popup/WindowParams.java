/*
 * Fills popup display options from a JSON string, using a default for each missing key; on
 * malformed JSON it logs the error and leaves every field unchanged.
 */
package app.popup;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc: 构建dialog参数
 */
public class WindowParams {
    public int    size;
    public String url;
    public String html;
    public String title;
    public String style;
    public boolean mask;
    public boolean closable;
    /**
     * Starts true even before parse, matching the parse default for mask_close.
     */
    public boolean maskClose = true;
    public boolean maskTransparent;

    public void parse(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                size = jsonObject.optInt("size",3);
                url = jsonObject.optString("url","");
                html = jsonObject.optString("html","");
                title = jsonObject.optString("title","");
                style = jsonObject.optString("style","");
                mask = jsonObject.optBoolean("mask",false);
                // Read from the JSON key is_close; absent means false.
                closable = jsonObject.optBoolean("is_close",false);
                maskClose = jsonObject.optBoolean("mask_close",true);
                maskTransparent = jsonObject.optBoolean("mask_transparent",false);
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
    }
}
