package app.popup;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import zalverel.alarm.CachePaths;

/**
 * What the bookshelf recommend window keeps between runs: the server's window tasks come from the
 * alarm cache (CachePaths, tasks "10" and "10oduf"), and which window was last shown is kept in
 * the temporary preferences.
 */
public class RecommendPrefs {

    public static final String KEY_DISPLAY_FLAGS = "recommend_window_display_flags";

    /**
     * The first window task of a cached JSON array, or null when there is none or it is malformed.
     */
    public static JSONObject readJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONArray(json).getJSONObject(0);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * Empties a cached window task, so it is not shown again.
     */
    public static void remove(String taskId) {
        CachePaths.getInstance().putString(taskId, "");
    }

    public static void putInt(String key, int value) {
        SPHelperTemp.getInstance().setInt(key, value);
    }

    /**
     * Records the id (with its type bits) of the window last shown or expired.
     */
    public static void saveDisplayFlags(int flags) {
        SPHelperTemp.getInstance().setInt(KEY_DISPLAY_FLAGS, flags);
    }

}
