/*
 * Same logic as TextColorAttr: for a TextView with a color-type attribute, the themed color state
 * list becomes its text color.
 */
package zalverel.swfBgxXNac;

import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class TextColorListAttr extends ThemeAttr {

    @Override
    public void apply(View view, boolean changeTheme) {
        // Views that are not TextViews are skipped without error.
        if (view instanceof TextView) {
            TextView tv = ((TextView) view);
            if (TYPE_COLOR.equals(attrType)) {
                tv.setTextColor(ThemeManager.getInstance().getColorStateList(resId));
            }
        }
    }
}
