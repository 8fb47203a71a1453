/*
 * Delayed task that places a prebuilt tip view above its tab anchor inside the container, rather
 * than in a popup window. It sizes the view from the tip text, centres it on the anchor, and adds
 * it to the container once. It then reports exposure, stores the community show times in the
 * message center, and schedules the hide after 5 seconds.
 */
package zalverel.maintab;

import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.tools.Util;

import zalverel.push.MsgCenterManager;

public class PositionViewTask extends MainTabTipManager.DelayedTipTask {

    public final MainTabTipManager manager;
    public final MainTabTipManager.TipState tip;
    public final View tipView;
    public final ViewGroup container;
    public final long timestamp;

    public PositionViewTask(MainTabTipManager manager, int tipType, MainTabTipManager.TipState tip, View tipView, ViewGroup container, long timestamp) {
        manager.super(tipType);
        this.manager = manager;
        this.tip = tip;
        this.tipView = tipView;
        this.container = container;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        if (MainTabTipManager.isBlockedFor(manager)) {
            return;
        }
        // Without an anchor there is nothing to position against, so the tip is neither made
        // current nor shown.
        if (tip.anchor == null) {
            return;
        }
        MainTabTipManager.setCurrentTip(manager, tip);
        View anchor = tip.anchor;
        int height = Util.dipToPixel2(46);
        int width = MainTabTipManager.measureTipWidthFor(manager, tip.text);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        tipView.setLayoutParams(params);

        // Centres the tip horizontally over the anchor. For example, an anchor 200 px wide and a
        // tip 120 px wide give a left margin of 40; a tip wider than the anchor gives a negative
        // margin.
        int leftMargin = (anchor.getMeasuredWidth() - width) / 2;
        // Lifts the tip by its own height less 12 dp; a non-immersive fragment adds the status bar
        // height to this offset.
        int topMargin = -height + Util.dipToPixel2(12);
        if (!MainTabTipManager.getFragment(manager).getIsImmersive()) {
            topMargin += Util.getStatusBarHeight();
        }
        tipView.setX(anchor.getX() + leftMargin);
        tipView.setY(anchor.getY() + topMargin);
        MainTabTipManager.tintTipViewsFor(manager, tipView);

        tipView.setVisibility(View.VISIBLE);
        // The view is added only if the container does not already hold it, so running again does
        // not add it twice.
        if (container.indexOfChild(tipView) <= -1) {
            container.addView(tipView);
        }
        MainTabTipManager.reportMineExposeFor(manager);

        MsgCenterManager.getInstance().setShowTipTime(System.currentTimeMillis(), "community");
        MsgCenterManager.getInstance().setShowTipMsgTimestamp(timestamp, "community");

        MainTabTipManager.postTipDelayedFor(manager, container, tip.type, 5000);

        MainTabTipManager.setPendingTask(manager, null);
    }
}
