/*
 * Replaces only a view's bottom padding with a themed pixel dimension, keeping the other three
 * sides, and reports itself as a dimension attribute.
 */
package zalverel.swfBgxXNac;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class PaddingBottomAttr extends ThemeAttr {
    @Override
    public void apply(View view, boolean changeTheme) {
        if (TYPE_DIMEN.equals(attrType)) {
            int bottom = ThemeManager.getInstance().getDimensionPixelSize(resId);
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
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
