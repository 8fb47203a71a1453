/*
 * Binds one view, held weakly, to its list of theme attributes and applies them. Each apply method
 * runs only when the call is a theme package change or modeMask shares a bit with the current
 * theme mode. ThemeAttr asks that non-dimension attributes go before dimension ones, which calling
 * applyNonDimension and then applyDimension provides; applyAll ignores that split and uses list
 * order.
 */
package zalverel.swfBgxXNac;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ThemeViewApplier {
    /**
     * A weak reference, so once the view is collected every apply method does nothing instead of
     * keeping it alive.
     */
    public WeakReference<View> viewRef;
    public List<ThemeAttr> attributes = new ArrayList<ThemeAttr>();
    /**
     * Bitmask tested against the theme mode; with 0, only theme package changes trigger updates.
     */
    public int modeMask;

    public void applyAll(boolean changeTheme) {
        if (null != attributes && attributes.size() > 0) {
            ThemeManager mgr = ThemeManager.getInstance();

            // Example: modeMask 2 with theme mode 3 gives 2 & 3 = 2, so attributes apply; with
            // mode 1 the result is 0 and nothing runs unless changeTheme is true.
            if (changeTheme || 0 != (modeMask & mgr.getThemeMode())) {
                for (ThemeAttr attr : attributes) {
                    // Checked for each attribute, since the view can be collected while the loop
                    // runs.
                    if (null != viewRef && null != viewRef.get()) {
                        attr.apply(viewRef.get(), changeTheme);
                    }
                }
            }
        }
    }

    /**
     * 对非尺寸属性执行换肤
     *
     * @param changeTheme 是否是主题包更换
     */
    public void applyNonDimension(boolean changeTheme) {
        if (null != attributes && attributes.size() > 0) {
            ThemeManager mgr = ThemeManager.getInstance();

            if (changeTheme || 0 != (modeMask & mgr.getThemeMode())) {
                for (ThemeAttr attr : attributes) {
                    // Null entries are skipped, and only non-dimension attributes run in this
                    // pass.
                    if (null != attr && !attr.isDimension()) {
                        if (null != viewRef && null != viewRef.get()) {
                            // Each attribute receives true for changeTheme, whatever the caller
                            // passed.
                            attr.apply(viewRef.get(), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * 对尺寸属性执行换肤
     *
     * @param changeTheme 是否是主题包更换
     */
    public void applyDimension(boolean changeTheme) {
        if (null != attributes && attributes.size() > 0) {
            ThemeManager mgr = ThemeManager.getInstance();

            if (changeTheme || 0 != (modeMask & mgr.getThemeMode())) {
                for (ThemeAttr attr : attributes) {
                    if (null != attr && attr.isDimension()) {
                        if (null != viewRef && null != viewRef.get()) {
                            attr.apply(viewRef.get(), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only empties the attribute list; the view reference and modeMask are kept.
     */
    public void clear() {
        if (null != attributes) {
            attributes.clear();
        }
    }

    /**
     * Returns true at the first dimension attribute found; a null or empty list, or one with only
     * null or non-dimension entries, gives false.
     */
    public boolean hasDimension() {
        if (null != attributes) {
            for (ThemeAttr attr : attributes) {
                if (null != attr && attr.isDimension()) {
                    return true;
                }
            }
        }
        return false;
    }
}
