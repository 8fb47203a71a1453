/*
 * Delayed task that shows a text bubble as a popup anchored to a tab. It gives up if the manager
 * is blocked, the activity or its window is missing, or the tip has no text. Otherwise it
 * dismisses any current tip, records this one as current, shows the bubble, and schedules its hide
 * after 8 seconds. Tapping the bubble selects a tab through BubbleClickListener.
 */
package zalverel.maintab;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.ui.view.MainTabBubbleView;

public class BubblePopupTask extends MainTabTipManager.DelayedTipTask {

    public final MainTabTipManager manager;
    public final MainTabTipManager.TipState tip;
    public final ViewGroup container;

    public BubblePopupTask(MainTabTipManager manager, int tipType, MainTabTipManager.TipState tip, ViewGroup container) {
        manager.super(tipType);
        this.manager = manager;
        this.tip = tip;
        this.container = container;
    }

    @Override
    public void run() {
        // The activity and window checks guard the popup creation below, which needs a live
        // activity window.
        if (MainTabTipManager.isBlockedFor(manager)
                || MainTabTipManager.getFragment(manager).getActivity() == null
                || MainTabTipManager.getFragment(manager).getActivity().getWindow() == null) {
            return;
        }
        if (tip == null || TextUtils.isEmpty(tip.text)) {
            return;
        }
        try {
            TipPopupWindow popupWindow;
            // The previous tip is dismissed before this one is made current, so only one tip is
            // tracked at a time.
            manager.dismissTip();
            MainTabTipManager.setCurrentTip(manager, tip);

            MainTabBubbleView mainTabBubbleView = new MainTabBubbleView(MainTabTipManager.getFragment(manager).getActivity());
            popupWindow = new TipPopupWindow(mainTabBubbleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(false);

            mainTabBubbleView.textView.setText(tip.text);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mainTabBubbleView.setOnClickListener(new BubbleClickListener(this));

            // The offsets move the bubble left by half the screen width and up by twice the bottom
            // bar height, measured from the anchor. For example, on a 1080 px wide screen the x
            // offset is -540.
            popupWindow.showAsDropDown(tip.anchor, -DeviceInfor.DisplayWidth() / 2,
                    -(int) mainTabBubbleView.getResources().getDimension(R.dimen.bottom_navigation_bar_height) * 2);

            tip.popup = popupWindow;

            MainTabTipManager.postTipDelayedFor(manager, container, tip.type, 8000);

            // Clearing the pending task marks this scheduled show as consumed.
            MainTabTipManager.setPendingTask(manager, null);
        } catch (Throwable ignored) {
        }
    }
}
