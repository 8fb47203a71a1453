/*
 * Tapping the bubble tip switches the manager's fragment to tab index 2, and does nothing when
 * there is no fragment.
 */
package zalverel.maintab;

import android.view.View;

public class BubbleClickListener implements View.OnClickListener {
    public final BubblePopupTask owner;

    public BubbleClickListener(BubblePopupTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (MainTabTipManager.getFragment(owner.manager) != null) {
            MainTabTipManager.getFragment(owner.manager).selectTab(2);
        }
    }
}
