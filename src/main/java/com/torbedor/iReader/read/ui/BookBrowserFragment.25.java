package com.torbedor.iReader.read.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.magazine.ActionHandler;
import app.magazine.PageAdListener;
import app.chm.reader.BaseBookReader;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback,
        JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public Activity_BookBrowser_TXT activity;
    public BaseBookReader bookController;
    public LayoutCore layoutCore;
    public GestureDetector gestureDetector;
    public ActionHandler searcher2;
    public Searcher searcher;
    public AbsWindow activeWindow3;
    public boolean isTapConsumed;
    public MotionEvent mDownEvent = null;
    public MotionEvent lastMotionEvent = null;

    private void showSearchWindow() {
        // Without a searcher no search window is built or shown.
        if (searcher == null) return;
        final WindowReadSearch searchWindow = new WindowReadSearch(getActivity(), searcher);
        searchWindow.isImmersive = isImmersiveMode();
        // False whenever activity is null, whatever the screen orientation.
        searchWindow.mIsScreenPortrait = activity != null && APP.isScreenPortrait;
        searchWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int windowId) {
                // Only the search window's own id exits the searcher; the restore steps below run
                // for any closed window id.
                if (windowId == searchWindow.getId()) {
                    try {
                        if (getSearcher(BookBrowserFragment.this) != null) getSearcher(BookBrowserFragment.this).exit();
                        searchWindow.hideInput();
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                if (getTaskPresenter(BookBrowserFragment.this) != null)
                    getTaskPresenter(BookBrowserFragment.this).onResume();
                getReadDuration(BookBrowserFragment.this).start();
            }

            @Override
            public void onOpened(int windowId) {
                if (getTaskPresenter(BookBrowserFragment.this) != null)
                    getTaskPresenter(BookBrowserFragment.this).onExit();
                // Reading time is paused while search is open and started again in onClosed, so
                // the two must stay paired.
                getReadDuration(BookBrowserFragment.this).pause();
            }
        });
        mControl.show(800000000, searchWindow);
        // The padding is the navigation bar height only in immersive mode, and 0 otherwise.
        searchWindow.setContentPadding(searchWindow.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);
        searchWindow.loadSearchRecord();
        searchWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                searchWindow.hideInput();
                SystemBarUtil.closeNavigationBar(getActivity());
                if (getSearcher(BookBrowserFragment.this) != null) getSearcher(BookBrowserFragment.this).exit();
                mControl.dissmiss(searchWindow.getId());
                SearchItem item = (SearchItem) searchWindow.mSearchBaseAdapter.getItem(position);
                // A null item still leaves the window dismissed and the searcher exited, with no
                // jump and no highlight.
                if (item != null) {
                    setContainerVisible(false);
                    getSearcher(BookBrowserFragment.this).setSelectPosition(position);
                    layoutCore.enterSearchHighlight(getSearcher(BookBrowserFragment.this).getSearchKeywords());
                    bookController.gotoPosition(item.mSearchPositionS);
                    forResetLayout(BookBrowserFragment.this);
                }
            }

        });

    }

    /**
     * Returns the value it stores, so a caller can set the flag and return it in one expression.
     */
    public static boolean setTapConsumed(BookBrowserFragment fragment, boolean tapConsumed) {
        fragment.isTapConsumed = tapConsumed;
        return tapConsumed;
    }

}
