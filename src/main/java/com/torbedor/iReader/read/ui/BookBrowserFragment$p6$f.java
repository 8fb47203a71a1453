/*
 * Dispatches clicks on the reading page's menu bar to actions on the reader fragment, reached
 * through menuTask.browser. onMenuBar switches on menuID, and each case logs analytics and may
 * dismiss the menu window identified by windowIndex before calling into the fragment. The bookmark
 * cases (3 and 16) keep the bookmark list in bookController and the copy held by highLighter in
 * step, then redraw the page. Cases 1 and 40 hand their work to helper runnables that the
 * fragment's handler runs after a delay. BookBrowserFragment$p6.run creates one instance each time
 * it builds a new menu bar.
 */
package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.PageNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.adThird.AdStatistics;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.ad.ChapterRecBookManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.DynamicPluginLauncher;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.util.ReadStatsLogger;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BrowserPresenter;
import com.torbedor.iReader.ui.window.ListenerMenuBar;

import java.util.ArrayList;
import java.util.Iterator;

import unlock.VideoUnlockManager;

class BookBrowserFragment$p6$f implements ListenerMenuBar {
    /**
     * The menu-building runnable that registered this listener; every case acts on its browser
     * field, the owning fragment.
     */
    final BookBrowserFragment$p6 menuTask;

    BookBrowserFragment$p6$f(BookBrowserFragment$p6 task) {
        this.menuTask = task;
    }

    @Override // com.torbedor.iReader.ui.window.ListenerMenuBar
    public void onMenuBar(int windowIndex, int menuID, int drawStyle, int anchorOffset) {
        // IDs 1 to 25 are handled here, with gaps. IDs 38 to 41 are handled in the nested switch
        // under default.
        switch (menuID) {
            case 1:
                BEvent.event("bkmu01");
                this.menuTask.browser.trackClick("阅读页菜单", "返回");
                // The menu is dismissed and the navigation bar is closed before the delayed back
                // action is scheduled.
                this.menuTask.browser.mControl.dissmiss(windowIndex);
                SystemBarUtil.closeNavigationBar(this.menuTask.browser.getActivity());
                // The back action runs on the fragment's handler 150 ms later, once the dismissal
                // above has been issued.
                this.menuTask.browser.getHandler().postDelayed(new BookBrowserFragment$p6$f$b(this), 150L);
                return;
            case 2:
                BEvent.event("bkmu02");
                this.menuTask.browser.openCatalog();
                return;
            case 3:
                // On an HTML fee page, adding a bookmark is refused with a toast, and neither the
                // event nor the feature task is recorded.
                if (this.menuTask.browser.layoutCore.isHtmlFeePageCur()) {
                    APP.showToast(R.string.book_pre_read_book_mark);
                    return;
                } else {
                    BEvent.event("bkmu03");
                    TaskMgr.getInstance().addFeatureTask(7);
                    // An existing bookmark is checked with the same null and zero arguments used
                    // for the add, so a duplicate shows the same failure toast as a failed add.
                    if (this.menuTask.browser.bookController.hasBookMark(null, 0.0f, 0.0f)) {
                        Resources resources = this.menuTask.browser.getResources();
                        int messageId = R.string.toast_read_add_mark_fail;
                        APP.showToast(resources.getString(messageId));
                    } else if (this.menuTask.browser.bookController.addBookMark(null, 0.0f, 0.0f)) {
                        // highLighter may be null here, so it is re-synced from bookController only
                        // when present.
                        if (this.menuTask.browser.highLighter != null) {
                            this.menuTask.browser.highLighter.setBookMarks(this.menuTask.browser.bookController.getBookMarks());
                        }
                        // Redraw is skipped only when the effect mode is 3 on a single page. With
                        // mode 3 in two-page layout, or with any other mode, onRefreshPage(false)
                        // runs.
                        if (this.menuTask.browser.layoutCore.getcurrentEffectMode() != 3 || this.menuTask.browser.layoutCore.isTwoPage()) {
                            this.menuTask.browser.layoutCore.onRefreshPage(false);
                        }
                    } else {
                        Resources resources2 = this.menuTask.browser.getResources();
                        int failMessageId = R.string.toast_read_add_mark_fail;
                        APP.showToast(resources2.getString(failMessageId));
                    }
                    SystemBarUtil.closeNavigationBar(this.menuTask.browser.getActivity());
                    return;
                }
            case 4:
                this.menuTask.browser.trackMenuEvent("负一屏", "更多");
                ReadStatsLogger.logExposure("19-202-300-401-502-e", this.menuTask.browser.getBookId4(), "reading_interact");
                // The popup takes this 136 dp value as pixels for the current screen density.
                int dipToPixel = Util.dipToPixel(APP.getAppContext(), 136);
                ReadMoreMenu readMoreMenu = new ReadMoreMenu(this.menuTask.browser.bookController);
                // This flag is true only for a non-null, non-local book with a nonzero ID and
                // mBookOverStatus 0. A null bookController yields false.
                readMoreMenu.show(this.menuTask.browser.getActivity(), this.menuTask.browser.mControl, this, (this.menuTask.browser.bookController == null || this.menuTask.browser.bookController.isLocalBook() || this.menuTask.browser.bookController.getBookItem().mBookOverStatus != 0 || this.menuTask.browser.bookController.getBookItem().mBookID == 0) ? false : true, this.menuTask.browser.fullscreenMode, true, APP.closeCircleConfig, anchorOffset, dipToPixel, this.menuTask.browser.highLighter.currPageIsHasBookMark(), true);
                // Item clicks inside the popup go to a separate listener that is handed this
                // instance.
                readMoreMenu.setListener(new BookBrowserFragment$p6$f$c(this));
                AdStatistics.trackMenuAction(this.menuTask.browser.getBookId(), "book", "顶部菜单操作", "...菜单");
                return;
            case 6:
                this.menuTask.browser.mControl.dissmiss(windowIndex);
                ((BrowserPresenter) this.menuTask.browser.mPresenter).openBookComment();
                return;
            case 8:
                // The per-book circle counter is reset only for a positive book ID, and the circle
                // opens either way. For example, ID 123 writes 0 under the key
                // "circle_recent_count123".
                if (!(this.menuTask.browser.bookController == null || this.menuTask.browser.bookController.getBookItem() == null || this.menuTask.browser.bookController.getBookItem().mBookID <= 0)) {
                    SPHelper.getInstance().setInt("circle_recent_count" + this.menuTask.browser.bookController.getBookItem().mBookID, 0);
                }
                this.menuTask.browser.openBookCircle();
                return;
            case 9:
                AdStatistics.trackClickItem("click_Item", APP.getString(R.string.bookbrowser_read_title), "阅读页", "听书", null);
                // Users with VIP or assets get a normal dismissal of the menu window. Otherwise
                // the bar is closed at once without animation.
                if (this.menuTask.browser.hasVipOrAssets(false)) {
                    this.menuTask.browser.mControl.dissmiss(windowIndex);
                } else {
                    this.menuTask.browser.readMenuBar.closeWithoutAnimation();
                }
                // Records that the listen entry was clicked, whether or not stats logging follows.
                SPHelperTemp.getInstance().setBoolean("sp_tts_click_ting_curversion", true);
                if (this.menuTask.browser.canTrackListen()) {
                    // Any Throwable from stats logging is swallowed, so a logging failure cannot
                    // break the click.
                    try {
                        ReadStatsLogger.logListen(this.menuTask.browser.getBookId4(), "tts", VideoUnlockManager.getInstance().getTrackInfo());
                        return;
                    } catch (Throwable ignored) {
                        return;
                    }
                } else {
                    return;
                }
            case 10:
                BEvent.event("check_issues");
                this.menuTask.browser.showIssueReport(windowIndex);
                return;
            case 11:
                SystemBarUtil.closeNavigationBar(this.menuTask.browser.getActivity());
                return;
            case 12:
                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                // Event parameters are the menu position ordinal, the book ID and the 1-based
                // chapter. For example, getChapIndexCur() returning 4 sends "5".
                arrayMap.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                arrayMap.put("bid", String.valueOf(this.menuTask.browser.bookController.getBookItem().mBookID));
                arrayMap.put("cid", String.valueOf(this.menuTask.browser.layoutCore.getChapIndexCur() + 1));
                arrayMap.put("type", "book");
                BEvent.event("bkReward", arrayMap);
                // The reward page URL is URL_BOOK_REWARD followed by the book ID and a fixed query
                // with type=book.
                String str = URL.URL_BOOK_REWARD + this.menuTask.browser.bookController.getBookItem().mBookID + "&pk=client_reReward&type=" + "book";
                PageNavigator.openUrl(this.menuTask.browser.getActivity(), str, false, false);
                return;
            case 14:
                // Hiding only flips the stored switch and refreshes its UI. Unlike case 15, no
                // ideas are reloaded.
                SPHelper.getInstance().setIdeaSwitch(false);
                this.menuTask.browser.refreshIdeaSwitch();
                AdStatistics.trackMenuAction(this.menuTask.browser.getBookId(), "book", "顶部...菜单操作", "隐藏想法");
                ReadStatsLogger.logAction(this.menuTask.browser.getBookId4(), "hide_idea");
                return;
            case 15:
                SPHelper.getInstance().setIdeaSwitch(true);
                // Ideas for the current 1-based chapter are reloaded through ideaIdsCallback
                // before the switch UI refreshes.
                this.menuTask.browser.ideaManager.refreshIdeas(this.menuTask.browser.layoutCore.getChapIndexCur() + 1, this.menuTask.browser.ideaIdsCallback);
                this.menuTask.browser.refreshIdeaSwitch();
                AdStatistics.trackMenuAction(this.menuTask.browser.getBookId(), "book", "顶部...菜单操作", "显示想法");
                ReadStatsLogger.logAction(this.menuTask.browser.getBookId4(), "show_idea");
                return;
            case 16:
                BEvent.event("bkmu03");
                TaskMgr.getInstance().addFeatureTask(7);
                ArrayList<BookMark> arrayList = new ArrayList<>();
                // Collects every bookmark from highLighter whose position falls on the current
                // page, so all of them are deleted together.
                Iterator<BookMark> it = this.menuTask.browser.highLighter.getBookMarks().iterator();
                while (it.hasNext()) {
                    BookMark next = it.next();
                    if (this.menuTask.browser.layoutCore.isPositionInCurPage(next.mPositon)) {
                        arrayList.add(next);
                    }
                }
                // If the page has no bookmarks, nothing is deleted and no redraw happens. Only the
                // navigation bar is closed.
                if (arrayList.size() > 0) {
                    // On success the holder's list is trimmed in place and removal is reported. On
                    // failure the holder is reloaded from bookController so it matches what is stored.
                    if (this.menuTask.browser.bookController.deleteBookMarks(arrayList)) {
                        this.menuTask.browser.highLighter.getBookMarks().removeAll(arrayList);
                        this.menuTask.browser.onBookMarksRemoved(arrayList);
                    } else {
                        this.menuTask.browser.highLighter.setBookMarks(this.menuTask.browser.bookController.getBookMarks());
                    }
                    // Uses the same redraw rule as case 3.
                    if (this.menuTask.browser.layoutCore.getcurrentEffectMode() != 3 || this.menuTask.browser.layoutCore.isTwoPage()) {
                        this.menuTask.browser.layoutCore.onRefreshPage(false);
                    }
                }
                SystemBarUtil.closeNavigationBar(this.menuTask.browser.getActivity());
                return;
            case 17:
                AdStatistics.trackMenuAction(this.menuTask.browser.getBookId(), "book", "顶部...菜单操作", "书籍详情");
                Bundle bundle = new Bundle();
                // The book detail plugin receives the book ID, the source page and whether the
                // book is already on the shelf.
                bundle.putString("bookid", this.menuTask.browser.getBookId4());
                bundle.putString("previous_page", "阅读页菜单");
                bundle.putBoolean("argument_is_from_read_page", true);
                bundle.putBoolean("argument_is_add_shelf_from_page", this.menuTask.browser.isInBookShelf());
                DynamicPluginLauncher.startPluginFragment(APP.getCurrActivity(), "plugin://pluginwebdiff_djbookdetail/BookDetailFragment", bundle, -1, true);
                return;
            case 18:
                this.menuTask.browser.mControl.dissmiss(windowIndex);
                // A book already on the shelf is only flagged and given a success toast. It is not
                // added again or subscribed, and no add-shelf statistics are sent.
                if (this.menuTask.browser.isInBookShelf()) {
                    this.menuTask.browser.isAddedToShelf = true;
                    ChapterRecBookManager.getInstance().fixAddShelf(this.menuTask.browser.getBookIdValue(), true);
                    APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                    return;
                }
                this.menuTask.browser.addToBookShelf();
                // An online book that is not yet subscribed is also subscribed when it is added.
                if (!this.menuTask.browser.isSubscribed() && this.menuTask.browser.isOnlineBook()) {
                    PluginRely.subscribeBook(this.menuTask.browser.getBookIdValue());
                }
                this.menuTask.browser.isAddedToShelf = true;
                this.menuTask.browser.trackMenuEvent("负一屏", "加入书架");
                ChapterRecBookManager.getInstance().fixAddShelf(this.menuTask.browser.getBookIdValue(), true);
                AdStatistics.trackMenuAction(this.menuTask.browser.getBookId(), "book", "顶部菜单操作", "加入书架");
                AdStatistics.trackAddShelf(this.menuTask.browser.getBookInfo(), true, "阅读页菜单");
                ReadStatsLogger.logAction(this.menuTask.browser.getBookId4(), "add_bookcase");
                return;
            case 21:
                // Checks run in order: login first, then the notification guide when notifications
                // are off and the reader is not fullscreen, otherwise subscribe to updates.
                if (!PluginRely.isLoginSuccess()) {
                    PluginRely.login(this.menuTask.browser.getActivity());
                    return;
                } else if (!PushHelper.isNotificationEnabled() && !this.menuTask.browser.fullscreenMode) {
                    this.menuTask.browser.showNotificationGuide();
                    return;
                } else {
                    this.menuTask.browser.subscribeUpdates();
                    return;
                }
            case 22:
                this.menuTask.browser.showBookSettings();
                return;
            case 23:
                this.menuTask.browser.mControl.dissmiss(windowIndex);
                ((BrowserPresenter) this.menuTask.browser.mPresenter).showReadSettings();
                return;
            case 24:
                this.menuTask.browser.mControl.dissmiss(windowIndex);
                this.menuTask.browser.trackMenuEvent("负一屏", "下载");
                AdStatistics.trackMenuAction(this.menuTask.browser.getBookId(), "book", "顶部菜单操作", "下载");
                this.menuTask.browser.downloadBook();
                return;
            case 25:
                this.menuTask.browser.startActivity(new Intent(this.menuTask.browser.getActivity(), ActivityTestJie.class));
                return;
            default:
                switch (menuID) {
                    case 38:
                        this.menuTask.browser.mControl.dissmiss(windowIndex);
                        this.menuTask.browser.showMoreSettings();
                        return;
                    case 39:
                        this.menuTask.browser.mControl.dissmiss(windowIndex);
                        // The menu is dismissed either way. Sharing happens only when data is
                        // pending.
                        if (this.menuTask.browser.mPendingShareData != null) {
                            this.menuTask.browser.handlePendingShare(this.menuTask.browser.mPendingShareData);
                            return;
                        }
                        return;
                    case 40:
                        this.menuTask.browser.mControl.dissmiss(windowIndex);
                        // The delayed action runs on the fragment's handler 200 ms after the
                        // dismissal.
                        this.menuTask.browser.getHandler().postDelayed(new BookBrowserFragment$p6$f$a(this), 200);
                        return;
                    case 41:
                        // Menu closing follows the same VIP-or-assets rule as case 9, but this
                        // case starts listen-and-read instead of TTS logging.
                        AdStatistics.trackClickItem("click_Item", APP.getString(R.string.bookbrowser_read_title), "阅读页", "听书", null);
                        if (this.menuTask.browser.hasVipOrAssets(false)) {
                            this.menuTask.browser.mControl.dissmiss(windowIndex);
                        } else {
                            this.menuTask.browser.readMenuBar.closeWithoutAnimation();
                        }
                        AdStatistics.onListenEntryClick();
                        this.menuTask.browser.startListenAndRead();
                        return;
                    default:
                        return;
                }
        }
    }
}
