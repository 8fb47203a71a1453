package zalverel.listener;

import android.view.View;

import zalverel.menu.MenuItemInfo;

/**
 * Told when an entry of a pop-up menu row is tapped; the entry's startOffset is its action code.
 */
public interface OnViewActionListener {

    void onViewAction(View view, MenuItemInfo item);
}
