/*
 * Theme attribute for AbsListView targets: apply casts the view, returns early for color and has
 * an empty drawable branch, so no list property is changed.
 */
package zalverel.swfBgxXNac;

import android.view.View;
import android.widget.AbsListView;

public class AbsListViewAttr extends ThemeAttr {

    @Override
    public void apply(View view, boolean changeTheme) {
        if (view instanceof AbsListView) {
            AbsListView absListView = (AbsListView) view;
            if (TYPE_COLOR.equals(attrType)) {
                return;
            }
            if (TYPE_DRAWABLE.equals(attrType)) {
            }
        }
    }
}
