/*
 * Delayed task that shows the recommended-books popup at the bottom of the window, above the
 * anchor. It has the same early exits as the continue-reading popup. It replaces the current tip,
 * saves the show time in shared preferences, builds the view from the guess section, and wires the
 * close, add-to-bookshelf and blank-area handlers. The global popup manager is suspended while the
 * popup shows and is resumed by OnDismissResetListener. Unlike the other tips, it schedules no
 * timed hide.
 */
package zalverel.maintab;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.MainTabRecBookView;

import zalverel.dialog.PopupManager;
import app.maintab.recommend.MainTabRecommendPresenter;

public class RecBookPopupTask extends MainTabTipManager.DelayedTipTask {

    public final MainTabTipManager manager;
    public final MainTabTipManager.TipState tip;
    public final MainTabTipManager.GuessSection guess;
    public final String pageType;

    public RecBookPopupTask(MainTabTipManager mainTabTipManager, int i, MainTabTipManager.TipState tipState, MainTabTipManager.GuessSection guess, String pageType) {
        mainTabTipManager.super(i);
        this.manager = mainTabTipManager;
        this.tip = tipState;
        this.guess = guess;
        this.pageType = pageType;
    }

    @Override
    public void run() {
        if (MainTabTipManager.isBlockedFor(manager) || MainTabTipManager.getFragment(manager).getActivity() == null || MainTabTipManager.getFragment(manager).getActivity().getWindow() == null) {
            return;
        }
        if (tip == null || TextUtils.isEmpty(tip.text)) {
            return;
        }
        if (GlobalFieldRely.isShowingGlobalDialog) {
            return;
        }
        try {
            TipPopupWindow popupWindow;
            manager.dismissTip();
            MainTabTipManager.setCurrentTip(manager, tip);
            long sp_key_show_pop_rec_book = System.currentTimeMillis();
            // The show time is stored before the view is built, so it is recorded even if showing
            // fails later.
            SPHelper.getInstance().setLong("sp_key_show_pop_rec_book", sp_key_show_pop_rec_book);
            MainTabRecBookView recBookView = new MainTabRecBookView(MainTabTipManager.getFragment(manager).getActivity());
            popupWindow = new TipPopupWindow(recBookView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Outside touches may close this popup, unlike the bubble and continue-reading popups,
            // which set this to false.
            popupWindow.setOutsideTouchable(true);
            recBookView.setRecBookInfoBean(guess, pageType);

            recBookView.closeView.setOnClickListener(new DismissClickListener(this));
            recBookView.addBookshelfView.setOnClickListener(new AddBookshelfClickListener(this));
            recBookView.setOnClickListener(new EmptyClickListener(this));
            try {
                // Suspension is set before showing so the popup manager stays held while this
                // popup is visible. If showing throws, the catch lifts it again so the manager is
                // not left suspended.
                PopupManager.getInstance().setSuspended(true);
                // Placed at the bottom of the window and raised by the anchor's height plus 16 dp.
                popupWindow.showAtLocation(tip.anchor, Gravity.BOTTOM, 0, tip.anchor.getHeight() + Util.dipToPixel2(16));
                // The dismiss listener is attached only after a successful show; a failed show is
                // handled by the catch below.
                popupWindow.setOnDismissListener(new OnDismissResetListener(this));
            } catch (Throwable e) {
                PopupManager.getInstance().setSuspended(false);
                LOG.e(e);
            }
            MainTabRecommendPresenter.canRecommend = false;
            tip.popup = popupWindow;

            MainTabTipManager.setPendingTask(manager, null);

            EventMapData data = new EventMapData();
            data.page_type = "bookstore";
            data.page_key = "read_on";
            data.cli_res_type = "expose";
            Util.showEvent(data);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
