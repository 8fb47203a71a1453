/*
 * Close-button handler for the recommended-books popup; it only asks the manager to dismiss the
 * current tip and sends no analytics.
 */
package zalverel.maintab;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
    public final RecBookPopupTask owner;

    public DismissClickListener(RecBookPopupTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.manager.dismissTip();
    }
}
