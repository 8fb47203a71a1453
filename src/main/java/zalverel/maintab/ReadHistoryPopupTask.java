/*
 * Delayed task that shows the continue-reading popup for a history book. It exits early when the
 * manager is blocked, the activity or window is missing, the tip has no text, or a global dialog
 * is showing. Otherwise it replaces the current tip, builds the history view, wires its close and
 * proceed handlers, shows it, and schedules removal after 10 seconds. It also turns off
 * MainTabRecommendPresenter recommendations and sends an exposure event.
 */
package zalverel.maintab;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.history.bean.ReadHistoryInfo;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.MainTabReadHistoryView;

import app.maintab.recommend.MainTabRecommendPresenter;

public class ReadHistoryPopupTask extends MainTabTipManager.DelayedTipTask {

    public final MainTabTipManager manager;
    public final MainTabTipManager.TipState tip;
    public final ReadHistoryInfo info;
    public final ViewGroup container;
    public final String pageType;

    public ReadHistoryPopupTask(MainTabTipManager manager, int tipType, MainTabTipManager.TipState tip,
                                ReadHistoryInfo info, String pageType, ViewGroup container) {
        manager.super(tipType);
        this.manager = manager;
        this.tip = tip;
        this.info = info;
        this.pageType = pageType;
        this.container = container;
    }

    @Override
    public void run() {
        if (MainTabTipManager.isBlockedFor(manager)
                || MainTabTipManager.getFragment(manager).getActivity() == null
                || MainTabTipManager.getFragment(manager).getActivity().getWindow() == null) {
            return;
        }
        if (tip == null || TextUtils.isEmpty(tip.text)) {
            return;
        }
        // A global dialog takes precedence, so this popup is skipped rather than shown over it.
        if (GlobalFieldRely.isShowingGlobalDialog) {
            return;
        }
        try {
            TipPopupWindow popupWindow;
            manager.dismissTip();
            MainTabTipManager.setCurrentTip(manager, tip);

            MainTabReadHistoryView mainTabReadHistoryView = new MainTabReadHistoryView(MainTabTipManager.getFragment(manager).getActivity());
            mainTabReadHistoryView.setReadHistoryInfo(info);
            popupWindow = new TipPopupWindow(mainTabReadHistoryView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(false);

            // The close button dismisses the popup and reports the close; a tap anywhere else on
            // the view goes through the proceed handler.
            mainTabReadHistoryView.closeView.setOnClickListener(new CloseClickListener(this));
            mainTabReadHistoryView.setOnClickListener(new ProceedClickListener(this));

            // Shifts the popup left by half the screen width and up by 172 dp, relative to the
            // anchor.
            popupWindow.showAsDropDown(tip.anchor, -DeviceInfor.DisplayWidth() / 2, -Util.dipToPixel(mainTabReadHistoryView.getResources(), 172));
            // Stops the recommendation presenter from recommending once this popup is shown;
            // nothing here sets it back.
            MainTabRecommendPresenter.canRecommend = false;
            tip.popup = popupWindow;

            MainTabTipManager.postTipDelayedFor(manager, container, tip.type, 10000);

            MainTabTipManager.setPendingTask(manager, null);

            // Exposure is reported with a fixed bookstore page type, unlike the click events,
            // which use the owner's pageType.
            EventMapData data = new EventMapData();
            data.page_type = "bookstore";
            data.page_key = "read_on";
            data.cli_res_type = "expose";
            Util.showEvent(data);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }
}
