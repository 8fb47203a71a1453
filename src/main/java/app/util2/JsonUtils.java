/*
 * Unwraps a server response envelope of code, body and msg before handing the body to fastjson.
 * Both extract methods parse the text with org.json and return the body when code is 0. Any other
 * code throws a JSONCodeException carrying code and msg. When any of the three keys is absent, the
 * input comes back unchanged. parseObject and parseList feed these results to fastjson.
 */
package app.util2;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.exception.JSONCodeException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String extractBodyObject(String json) throws JSONException, JSONCodeException {
        JSONObject jObject = new JSONObject(json);
        // All three keys must be present for unwrapping. A response lacking msg, for example, is
        // passed on whole even if it has code and body.
        if (jObject.has("code") && jObject.has("body") && jObject.has("msg")) {
            int code = jObject.getInt("code");
            if (code == 0) {
                // Body must be an object here; getJSONObject throws JSONException if it is an
                // array or a plain value.
                return jObject.getJSONObject("body").toString();
            }
            String msg = jObject.getString("msg");
            throw new JSONCodeException(code, msg);
        } else {
            return json;
        }
    }

    public static String extractBodyArray(String json) throws JSONException, JSONCodeException {
        // The top level must still be a JSON object. A bare array string makes this constructor
        // throw JSONException instead of reaching the pass-through branch.
        JSONObject jObject = new JSONObject(json);
        if (jObject.has("code") && jObject.has("body") && jObject.has("msg")) {
            int code = jObject.getInt("code");
            if (code == 0) {
                return jObject.getJSONArray("body").toString();
            } else {
                String msg = jObject.getString("msg");
                throw new JSONCodeException(code, msg);
            }

        } else {
            return json;
        }
    }

    public static final <T> T parseObject(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        return JSON.parseObject(extractBodyObject(json), clazz);
    }

    public static final <T> List<T> parseList(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        return JSON.parseArray(extractBodyArray(json), clazz);
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
