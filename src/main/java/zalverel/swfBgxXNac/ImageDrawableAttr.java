/*
 * Loads a themed drawable into an ImageView, telling the theme manager whether this attribute's
 * mode mask matches the current theme mode.
 */
package zalverel.swfBgxXNac;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class ImageDrawableAttr extends ThemeAttr {
    @Override
    public void apply(View view, boolean changeTheme) {
        if (TYPE_DRAWABLE.equals(attrType)) {
            ThemeManager mgr = ThemeManager.getInstance();
            // 掩码与当前主题模式的最低位同时置位
            boolean modeMatched = (modeMask & mgr.getThemeMode() & 1) != 0;
            // Example: modeMask 3 and theme mode 1 give 3 & 1 & 1 = 1, so true; theme mode 2 has a
            // clear low bit, giving false.
            Drawable d = mgr.getDrawable(resId, modeMatched);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(d);
            }
        }
    }
}
