/*
 * Reacts to the reading menu window closing and opening. On close it dismisses a showing guide,
 * hides the status bar unless the read config allows it, and may close the navigation bar. On
 * open, only when the listen-menu AB switch is on, it picks one listen display: the
 * listen-and-read guide, the more-gold hint for listenable books, or float-window mode. It then
 * may report a listen-entry impression.
 */
package com.torbedor.iReader.read.ui;

import android.os.Handler;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.adThird.AdStatistics;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.TtsNew.TTSEntryUtils;
import com.torbedor.iReader.read.TtsNew.floatView.FloatWindowHelper;
import com.torbedor.iReader.tools.ABTestUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;

import listen.ListenReadManager;

class BookBrowserFragment$MenuBuilder$WindowStatusListener implements ListenerWindowStatus {
    final BookBrowserFragment$MenuBuilder builder;

    BookBrowserFragment$MenuBuilder$WindowStatusListener(BookBrowserFragment$MenuBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClosed(int style) {
        BookBrowserFragment fragment = builder.fragment;
        if (fragment.guideUI != null && fragment.guideUI.isShowing()) {
            if (PluginRely.isDebuggable()) {
                // Logged only in debuggable builds; the guide is dismissed either way.
                LOG.D("LISTEN_AND_READ", "引导在展示，需要取消");
            }
            fragment.guideUI.dismiss();
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // The bar is hidden at once, and hideStatusBarTask runs again 50 ms later through the
            // fragment's handler. Removing callbacks first keeps a single pending run after
            // repeated closes, and with no handler the task runs at once.
            fragment.bookBrowserActivity.hideSystemStatusBar();
            Handler handler = fragment.getHandler();
            if (handler != null) {
                handler.removeCallbacks(fragment.hideStatusBarTask);
                handler.postDelayed(fragment.hideStatusBarTask, 50);
            } else {
                fragment.hideStatusBarTask.run();
            }
        }

        // The navigation bar is closed only when mControl is not showing 900000001 and the
        // activity exists and is not finishing.
        if (!fragment.mControl.isShowing(900000001) && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            SystemBarUtil.closeNavigationBar(fragment.getActivity());
        }
    }

    @Override
    public void onOpened(int style) {
        // With the switch off, nothing below runs, including the impression report at the end.
        if (!ABTestUtil.isListenMenuEnabled()) {
            return;
        }
        BookBrowserFragment fragment = builder.fragment;
        // The branches are tried in order: a pending guide with a listen view comes first, and
        // float mode is handled only when the more-gold branch was not taken.
        if (fragment.readMenuBar.getReanAndListenView() != null && fragment.listenGuidePending) {
            fragment.showListenAndRead();
        } else if (fragment.isListenableBook() && SPHelperTemp.getInstance().getBoolean("sp_key_is_show_more_gold", true)) {
            // The hint is shown if it is hidden and the current TTS is paused. If it is showing
            // while TTS plays, it is hidden and the stored key is set to false, so later opens
            // skip this branch.
            if (!fragment.readMenuBar.isMoreGoldShowing() && TTSEntryUtils.isCurrentTTSPause(fragment.getTtsBookId(), fragment.getTtsChapterId())) {
                fragment.readMenuBar.showMoreGold();
            } else if (fragment.readMenuBar.isMoreGoldShowing() && TTSEntryUtils.isCurrentBookTTSPlaying(fragment.getTtsBookId(), fragment.getTtsChapterId())) {
                SPHelperTemp.getInstance().setBoolean("sp_key_is_show_more_gold", false);
                fragment.readMenuBar.hideMoreGold();
            }
        } else if (fragment.ttsFloatShown || ListenReadManager.isFloatMode()) {
            fragment.readMenuBar.hideListenAndRead();
            fragment.readMenuBar.setIsShowListen(false);
            fragment.readMenuBar.setIsShowFloatWindow(true);
            // Reports the float status with the book's id, type and name and the values 5 and 1.
            FloatWindowHelper.getInstance().onStatusChange(fragment.bookController.getBookItem().mBookID, fragment.bookController.getBookItem().mType, 5, 1, fragment.bookController.getBookItem().mName);
        }

        // Checked on every open that passes the AB switch, whichever branch above ran: listenable
        // with the TTS float showing, or listen-and-read shown.
        if ((fragment.isListenableBook() && fragment.readMenuBar.isTTSFloatShowing()) || fragment.readMenuBar.isShowListenAndReadShow()) {
            AdStatistics.onListenEntryShow();
        }
    }
}
