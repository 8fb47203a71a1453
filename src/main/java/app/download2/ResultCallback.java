/*
 * Callback that receives a single JSON object as a result.
 */
package app.download2;

import org.json.JSONObject;

/**
 * JSON 结果回调
 */
public interface ResultCallback {
    void onResult(JSONObject jsonObject);
}
