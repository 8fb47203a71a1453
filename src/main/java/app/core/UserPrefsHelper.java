/*
 * Caches a list of preference strings parsed from the comma-separated "preferences" field of a
 * JSON object.
 */
package app.core;

import java.util.Arrays;

import org.json.JSONObject;

public class UserPrefsHelper {

    public static final String ACTION_PREFS_CHANGE = "iReader_user_prefs_change";
    public static final String PREFS_NAME = "iReader_user_prefs";



    public static String[] cachedPreferences;

    /**
     * 手动更新偏好记录
     *
     * @param jsonPrefs 新的偏好信息
     */
    public static void updatePreferences(JSONObject jsonPrefs) {
        try {
            // A missing key gives "", which splits to one empty entry; a null object throws and is
            // swallowed, leaving the cache unchanged.
            final String[] newPreferences = jsonPrefs.optString("preferences", "").split(",");
            if (cachedPreferences == null || (newPreferences != null && cachedPreferences.length != newPreferences.length)) {
                cachedPreferences = newPreferences;
            } else {
                // Both arrays are sorted in place, so the cache ends up sorted; e.g. "b,a" against
                // a cached a,b compares equal.
                Arrays.sort(newPreferences);
                Arrays.sort(cachedPreferences);
                if (!Arrays.equals(newPreferences, cachedPreferences)) {// 偏好发生变化
                    cachedPreferences = newPreferences;
                }
            }
        } catch (Throwable e) {
        }
    }
}
