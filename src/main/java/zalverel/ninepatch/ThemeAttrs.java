/*
 * Holds theme attribute key names and an attrs map. The three on-callbacks do nothing, and
 * getColor resolves a color resource through the application context.
 */
package zalverel.ninepatch;

import android.content.res.Resources;

import com.torbedor.iReader.app.APP;

import java.util.LinkedHashMap;

public class ThemeAttrs {
    public final static String KEY_THEME_COLOR = "theme_color";
    public final static String KEY_VALUE = "value";
    public final static String KEY_COLOR = "color";
    public final static String KEY_NAME = "name";
    public LinkedHashMap<String, Integer> attrs;

    public void onName(String value) {
    }

    public void onColor(String str) {
    }

    public void onValue(String name, Integer value) {
    }

    public int getColor(String name, int colorResId) {
    	Resources res = APP.getAppContext().getResources();
    	// The name argument is ignored; only colorResId decides the result.
    	return res.getColor(colorResId);
    }
}
