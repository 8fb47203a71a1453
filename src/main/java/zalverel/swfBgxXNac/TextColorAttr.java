/*
 * Sets a TextView's text color from a themed color state list when the attribute type is color;
 * other views and types are left unchanged.
 */
package zalverel.swfBgxXNac;

import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class TextColorAttr extends ThemeAttr {
    @Override
    public void apply(View view, boolean changeTheme) {
        if (view instanceof TextView) {
            TextView tv = ((TextView) view);
            if (TYPE_COLOR.equals(attrType)) {
                // A state list lets pressed, disabled and other states keep their own colors.
                tv.setTextColor(ThemeManager.getInstance().getColorStateList(resId));
            }
        }
    }
}
