/*
 * Sets a view's visibility from a themed integer, applying it only when the value equals
 * View.VISIBLE, GONE or INVISIBLE, so any other number is ignored.
 */
package zalverel.swfBgxXNac;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class VisibilityAttr extends ThemeAttr {
    @Override
    public void apply(View view, boolean changeTheme) {
        if (TYPE_INTEGER.equals(attrType)) {
            int mode = ThemeManager.getInstance().getInteger(resId);
            if (mode == View.VISIBLE || mode == View.GONE || mode == View.INVISIBLE) {
                view.setVisibility(mode);
            }
        }
    }
}
