/*
 * Restyles a ListView's divider from the theme. A color resource becomes a ColorDrawable with an
 * explicit height, and a drawable resource is set as is.
 */
package zalverel.swfBgxXNac;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class ListDividerAttr extends ThemeAttr {

    /**
     * 默认分隔线高度
     */
    public int dividerHeight = 1;

    @Override
    public void apply(View view, boolean changeTheme) {
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            if (TYPE_COLOR.equals(attrType)) {
                int color = ThemeManager.getInstance().getColor(resId);

                listView.setDivider(new ColorDrawable(color));
                // Set after setDivider, because ListView resets the divider height to the
                // drawable's intrinsic height, which a ColorDrawable reports as -1.
                listView.setDividerHeight(dividerHeight);
            } else if (TYPE_DRAWABLE.equals(attrType)) {
                // Here the height comes from the drawable itself and dividerHeight is not used.
                listView.setDivider(ThemeManager.getInstance().getDrawable(resId));
            }
        }
    }
}
