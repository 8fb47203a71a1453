/*
 * Replaces a view's background from the current theme. A color resource is wrapped in a
 * ColorDrawable, a drawable resource is used directly, and any other attribute type is ignored.
 */
package zalverel.swfBgxXNac;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class BackgroundAttr extends ThemeAttr {

    @Override
    public void apply(View view, boolean changeTheme) {
        ThemeManager mgr = ThemeManager.getInstance();
        // The type string decides which ThemeManager lookup resId is passed to.
        if (TYPE_COLOR.equals(attrType)) {
            view.setBackgroundDrawable(new ColorDrawable(mgr.getColor(resId)));
        } else if (TYPE_DRAWABLE.equals(attrType)) {
            view.setBackgroundDrawable(mgr.getDrawable(resId, false));
        }
    }
}
