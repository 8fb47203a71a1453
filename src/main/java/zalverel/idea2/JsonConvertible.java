/*
 * Lets callers serialize different objects through one method, passing JSONException up.
 */
package zalverel.idea2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  一个可以转换成JSONObject的接口
 */
public interface JsonConvertible {
    JSONObject getJSONObject() throws JSONException;
}
