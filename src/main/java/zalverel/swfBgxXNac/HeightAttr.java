/*
 * Sets a view's layout height to a themed pixel dimension and marks itself as a dimension
 * attribute, so ThemeViewApplier runs it in the dimension pass.
 */
package zalverel.swfBgxXNac;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class HeightAttr extends ThemeAttr {
    @Override
    public void apply(View view, boolean changeTheme) {
        if (TYPE_DIMEN.equals(attrType)) {
            // Without layout params there is nothing to resize, so the attribute is skipped.
            if (view.getLayoutParams() != null) {
                int height = ThemeManager.getInstance().getDimensionPixelSize(resId);
                view.getLayoutParams().height = height;
                // Passing the params back makes the view request a new layout; changing the field
                // alone would not.
                view.setLayoutParams(view.getLayoutParams());
            }
        }
    }

    @Override
    public boolean isDimension() {
        return true;
    }
}
