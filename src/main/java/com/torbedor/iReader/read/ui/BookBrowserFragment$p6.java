/*
 * Toggles the reading menu bar, or builds a new one and shows it. If the menu controller can close
 * the menu, run dismisses window 900000000 and stops. If the menu cannot open, run goes on only
 * when window 900000004 is showing, and dismisses it first. Otherwise it creates a fresh
 * ReadMenu_Bar that keeps the previous bar's progress values, configures it from fragment state,
 * the read config and AB flags, and wires its listeners, including BookBrowserFragment$p6$f for
 * item clicks. Finally it shows the bar as window 900000000. The constructor arguments are fixed
 * for the life of the runnable.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.TtsNew.TTSEntryUtils;
import com.torbedor.iReader.read.TtsNew.utils.UtilTools;
import com.torbedor.iReader.tools.ABTestUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.ReadMenuAdapter;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;

import listen.ListenReadManager;

import org.json.JSONException;
import org.json.JSONObject;

class BookBrowserFragment$p6 implements Runnable {

    final String label;
    /**
     * When true, the navigation bar is not opened and the new bar's animation is disabled.
     */
    final boolean skipAnimation;
    final boolean immersive;
    final BookBrowserFragment browser;

    BookBrowserFragment$p6(BookBrowserFragment bookBrowserFragment, boolean skipAnimation, boolean immersive, String label) {
        this.browser = bookBrowserFragment;
        this.skipAnimation = skipAnimation;
        this.immersive = immersive;
        this.label = label;
    }

    @Override
    public void run() {
        // This flag is used twice: first for add-to-shelf visibility, later for the
        // auto-brightness setting.
        boolean enabled = false;
        if (this.browser.mControl.canCloseMenu()) {
            this.browser.mControl.dissmiss(900000000);
            return;
        } else if (!this.browser.mControl.canOpenMenu()) {
            if (this.browser.mControl.isShowing(900000004)) {
                this.browser.mControl.dissmiss(900000004);
            } else {
                return;
            }
        }
        float brightness = 0.0f;
        int maxValue = 0;
        int minValue = 0;
        int progress = 0;
        if (!this.skipAnimation) {
            SystemBarUtil.openNavigationBar(this.browser.getActivity());
        }
        this.browser.beforeShowMenu();
        // Progress is read before readMenuBar is replaced below. With no earlier bar, all three
        // values stay 0.
        if (this.browser.readMenuBar != null) {
            maxValue = this.browser.readMenuBar.mMaxValue;
            minValue = this.browser.readMenuBar.mMinValue;
            progress = this.browser.readMenuBar.mCurProgress;
        }
        // Opening from fly mode always counts as needing a chapter download, and it suppresses the
        // task flag.
        boolean needDownChap = this.browser.mOpenFromFly || this.browser.hasNeedDownChapter();
        boolean hasTask = !this.browser.mOpenFromFly && Util.hasTask(this.browser.bookController);
        // The write-idea flag is true only when the current page supports ideas and the reader is
        // not in fly mode.
        this.browser.readMenuBar = new ReadMenu_Bar(this.browser.getActivity(), this.browser.bookController.getBookItem().mBookID, this.browser.layoutCore.isCurtPageSupportWriteIdea() && !this.browser.isFlyMode(), false);
        if (this.skipAnimation) {
            this.browser.readMenuBar.disableAnimation();
        }
        this.browser.readMenuBar.setHasTask(hasTask);
        this.browser.readMenuBar.setHasNeedDownChap(needDownChap);
        this.browser.readMenuBar.setIsShowListen(UtilTools.isShowListen(this.browser.bookController));
        this.browser.readMenuBar.setIsShowFloatWindow(TTSEntryUtils.isInTTS() || (ABTestUtil.E() && (this.browser.mIsListenReading || ListenReadManager.isActive())));
        this.browser.readMenuBar.setProgress(maxValue, minValue, progress);
        this.browser.readMenuBar.setHasVipOrAssets(this.browser.hasVipOrAssets(false));
        this.browser.readMenuBar.isImmersive = this.immersive;
        ReadMenu_Bar menuBar = this.browser.readMenuBar;
        // The add-to-shelf entry shows only for books not on the shelf and when hiding is not
        // requested.
        if (!this.browser.isInBookShelf() && !this.browser.isAddShelfHidden()) {
            enabled = true;
        }
        menuBar.setAddBkVisible(enabled);
        this.browser.readMenuBar.setHasAddBkStatus(this.browser.isInBookShelf());
        this.browser.readMenuBar.setShowWriteChapterComment(!this.browser.isChapterCommentDisabled());
        // The listen-and-read entry needs the AB flag on, listening not disabled, support from the
        // fragment and no TTS or listen-read session already active.
        this.browser.readMenuBar.setIsShowListenAndRead(ABTestUtil.E() && !this.browser.isListenDisabled() && this.browser.supportListenAndRead() && !TTSEntryUtils.isInTTS() && !this.browser.mIsListenReading && !ListenReadManager.isActive());
        this.browser.readMenuBar.setIsInListenAndReadMode(this.browser.isInListenAndReadMode());
        // Depends on isShowListenAndRead, so it must come after the setter above.
        this.browser.readMenuBar.setIsCanshowGuide(this.browser.readMenuBar.isShowListenAndRead() && this.browser.mCanShowListenGuide);
        this.browser.readMenuBar.setOnFloatClickListener(new BookBrowserFragment$p6$a(this));
        if (this.browser.mOpenFromFly && this.browser.isFlyMode()) {
            this.browser.readMenuBar.setFlyListener(new BookBrowserFragment$p6$b(this));
        }
        this.browser.mIsNightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        this.browser.readMenuBar.setNightCheck(this.browser.mIsNightMode);
        // Night mode uses its own auto-brightness setting and its own brightness value. The
        // fraction is scaled by 100 and truncated, so 0.457 becomes 45.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            enabled = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
        } else {
            enabled = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
        }
        this.browser.readMenuBar.initBright((int) (brightness * 100.0f), enabled);
        this.browser.readMenuBar.setListenerBright(new BookBrowserFragment$p6$c(this));
        this.browser.readMenuBar.setMenuOpenCloseListener(new BookBrowserFragment$p6$d(this));
        this.browser.setupMenuBar(this.browser.readMenuBar);
        LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
        // When the config hides the system bar, the open menu forces the status bar visible and
        // pads the bar. The padding is MENU_HEAD_HEI if positive, otherwise 28 dp. In multi-window
        // mode it is the actual status bar height.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            SystemBarUtil.setSystemBarEnabled(this.browser.systemBarTintManager, true);
            SystemBarUtil.setNavigationBarColor(this.browser.getActivity().getWindow(), ReadMenuAdapter.getNavigationBarColor());
            this.browser.bookBrowserActivity.showSystemStatusBar();
            if (!APP.isInMultiWindowMode) {
                int barPadding = IMenu.MENU_HEAD_HEI;
                if (barPadding <= 0) {
                    barPadding = Util.dipToPixel2(28);
                }
                this.browser.readMenuBar.setBarPadding(barPadding);
            } else {
                this.browser.readMenuBar.setBarPadding(this.browser.getStatusBarHeight(this.browser.getActivity()));
            }
        }
        this.browser.readMenuBar.setMenus(IMenu.initReadMenu());
        this.browser.layoutCore.getPageContent();
        this.browser.readMenuBar.setListenerWindowStatus(new BookBrowserFragment$p6$e(this));
        this.browser.readMenuBar.setListenerMenuBar(new BookBrowserFragment$p6$f(this));
        this.browser.readMenuBar.setIWindowMenu(new BookBrowserFragment$p6$g(this));
        this.browser.readMenuBar.setIRedPointListener(new BookBrowserFragment$p6$h(this));
        // A tracking failure is ignored, so the menu still opens.
        try {
            JSONObject json = new JSONObject();
            this.browser.fillTrackParams(json);
            json.put("position", "负一屏");
            MineRely.sensorsTrack("v3_get_Item", json);
        } catch (JSONException e) {
        }
        // The menu is shown only after every listener is attached, so no early click goes
        // unhandled.
        this.browser.mControl.show(900000000, this.browser.readMenuBar);
        // Cleared so the next open is not treated as coming from fly mode.
        this.browser.mOpenFromFly = false;
        // Books with mType 10 or 24 get the pack-order entry shown.
        if (this.browser.bookController.getBookItem().mType == 10 || this.browser.bookController.getBookItem().mType == 24) {
            this.browser.readMenuBar.VISIBLEPackOrder();
        }
        if (!this.browser.isOnlineBook()) {
            this.browser.readMenuBar.setCacheGone();
        }
    }
}
