/*
 * When the recommended-books popup is dismissed, clears the suspension that RecBookPopupTask set
 * on the global popup manager before showing it.
 */
package zalverel.maintab;

import android.widget.PopupWindow;

import zalverel.dialog.PopupManager;

public class OnDismissResetListener implements PopupWindow.OnDismissListener {

    public final RecBookPopupTask owner;

    public OnDismissResetListener(RecBookPopupTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        PopupManager.getInstance().setSuspended(false);
    }
}
