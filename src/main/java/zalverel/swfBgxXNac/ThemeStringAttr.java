/*
 * Uses a themed string as an indirect background reference. A value prefixed "drawable:" or
 * "color:" names a resource that is resolved by name and set as the view's background.
 */
package zalverel.swfBgxXNac;

import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class ThemeStringAttr extends ThemeAttr {
    @Override
    public void apply(View view, boolean changeTheme) {
        if (TYPE_STRING.equals(attrType)) {
            ThemeManager mgr = ThemeManager.getInstance();
            String val = mgr.getString(resId);
            // Null or empty strings leave the background as it is.
            if (!TextUtils.isEmpty(val)) {
                if (val.startsWith("drawable:")) {
                    // Example: "drawable:bg_main" yields the name bg_main, which getIdentifier
                    // resolves under the drawable type.
                    String d = val.substring("drawable:".length());
                    view.setBackgroundDrawable(mgr.getDrawable(mgr.getIdentifier(d, "drawable"), false));
                }else if (val.startsWith("color:")) {
                    String c = val.substring("color:".length());
                    view.setBackgroundColor(mgr.getColor(mgr.getIdentifier(c, "color")));
                }
            }
        }
    }
}
