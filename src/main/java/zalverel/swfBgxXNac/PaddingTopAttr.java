/*
 * Replaces only a view's top padding with a themed pixel dimension, keeping the other three sides,
 * and reports itself as a dimension attribute.
 */
package zalverel.swfBgxXNac;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class PaddingTopAttr extends ThemeAttr {

    @Override
    public void apply(View view, boolean changeTheme) {
        if (TYPE_DIMEN.equals(attrType)) {
            int top = ThemeManager.getInstance().getDimensionPixelSize(resId);
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * Returning true puts this attribute in ThemeViewApplier's applyDimension pass rather than
     * applyNonDimension.
     */
    @Override
    public boolean isDimension() {
        return true;
    }
}
