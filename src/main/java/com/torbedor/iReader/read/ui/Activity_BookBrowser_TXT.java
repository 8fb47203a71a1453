package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import zalverel.serializedepub.DrmTokenTask;
import zalverel.serializedepub.DownloadManager;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;

/**
 * The reader screen for books the layout core opens (TXT, EPUB, UMD, ebk and the like). It takes
 * the book file and where to start from its intent and hosts a BookBrowserFragment, which does the
 * reading; it keeps the screen on while reading.
 */
public class Activity_BookBrowser_TXT extends ActivityBase {

    // Extras of the intent that opens a book.
    public static final String KEY_FILE_PATH = "FilePath";
    public static final String KEY_READ_OFFSET = "ReadOffset";
    public static final String KEY_OPEN_POSITION = "OpenPosition";
    public static final String KEY_OPEN_INDEX = "OpenIndex";
    public static final String KEY_GOTO_CHAPTER = "gotoChapter";
    public static final String KEY_UPDATE_CHAPTER = "UpdateChapter";
    public static final String KEY_DOWNLOAD_BOOK = "DownloadBook";
    public static final String KEY_DELETE_CHAPTER = "DeleteChapter";
    public static final String KEY_AUTO_BUY = "AutoBuy";
    public static final String KEY_PRICE = "Price";
    public static final String KEY_REMAIN = "Remain";
    public static final String KEY_DISCOUNT = "Discount";
    public static final String KEY_CHARGE_TYPE = "ChargeType";
    public static final String KEY_OPEN_FROM = "OpenFrom";
    public static final String KEY_OPEN_URL = "OpenUrl";

    // Values of the application's open-book message.
    public static final String KEY_PRE_PATH_NAME = "PrePathName";
    public static final String KEY_OPEN_FLAG = "OpenFlag";
    public static final String KEY_OPEN_TYPE = "OpenType";
    public static final String KEY_OPEN_SOURCE = "OpenSource";
    public static final String KEY_OPEN_EXTRA = "OpenExtra";
    public static final String KEY_FROM_CLOUD = "FromCloud";
    public static final String KEY_READ_TYPE = "ReadType";
    public static final String KEY_START_POSITION = "StartPosition";
    public static final String KEY_SOURCE = "Source";
    public static final String KEY_RESOURCE_ID = "ResourceId";
    public static final String KEY_RESOURCE_NAME = "ResourceName";
    public static final String KEY_RESOURCE_VERSION = "ResourceVersion";

    // Read-along (text with audio) entry.
    public static final String EXTRA_ENTER_TWS = "EnterTws";
    public static final String EXTRA_AUDIO_ID = "AudioId";
    public static final String EXTRA_CHAPTER_ID = "AudioChapterId";
    public static final String EXTRA_RELATION_BOOK_ID = "RelationBookId";
    public static final String EXTRA_AUDIO_TYPE = "AudioType";
    public static final String EXTRA_EXT_JSON = "ExtJson";
    public static final String EXTRA_EXT_JSON_MORE = "ExtJsonMore";

    // Arguments of the reader fragment; the intent's extras go along with them.
    public static final String KEY_BOOK_PATH = "BookPath";
    public static final String KEY_BOOK_ID = "BookIdStr";
    public static final String KEY_CHAP_INDEX = "ChapIndex";
    public static final String KEY_IS_IN_BOOKSHELF = "IsInBookShelf";
    public static final String KEY_IS_DIRECT = "IsDirect";
    public static final String KEY_AD_SHOWING = "AdShowing";
    public static final String KEY_CHAPTER_COUNT = "ChapterCount";
    public static final String KEY_BOOK_DETAIL_DATA = "BookDetailData";
    public static final String KEY_BOOK_DETAIL_TAG = "BookDetailTag";
    public static final String KEY_AUDIO_BOOK_ID = "AudioBookId";
    public static final String KEY_AUDIO_CHAPTER_ID = "AudioChapId";
    public static final String KEY_REQ_TYPE = "ReqType";
    public static final String KEY_FROM_PLAYER = "FromPlayer";

    /** Set while the application opens a book, until the reader has it open. */
    public static boolean sOpeningBook;
    public static boolean isOpeningBook;
    /**
     * Set when this screen was asked to start at a chapter; the reader uses it once, on its first
     * open, and clears it.
     */
    public static boolean sApplyStartIndex;

    /** The floating "add to shelf" button of the reading screen. */
    public static class AddShelfButton extends TextView {
        public AddShelfButton(Context context) {
            super(context);
        }

        public boolean isShow() {
            return getVisibility() == VISIBLE && isShown();
        }
    }

    public FrameLayout mContainer;
    public BookBrowserFragment mBrowserFragment;
    public AddShelfButton mAddShelfButton;

    /** Keeps the screen on whatever the timeout (auto reading, listening). */
    public boolean mForceScreenOn;
    /** The system's screen-off timeout in ms; the screen stays on this long after the last touch. */
    public int mScreenTimeOut = 60000;
    public boolean mProgressDialogNeedHideNavBar;
    public final Runnable mOffScreenRunnable = new Runnable() {
        @Override
        public void run() {
            offScreenOn();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContainer = new WrapNoSaveStateFrameLayout(this);
        mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mContainer);

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        String filePath = extras == null ? null : extras.getString(KEY_FILE_PATH);
        Bundle args = extras == null ? new Bundle() : new Bundle(extras);
        args.putString(KEY_BOOK_PATH, filePath);
        int chapIndex = -1;
        if (extras != null && extras.containsKey(KEY_OPEN_INDEX)) {
            chapIndex = extras.getInt(KEY_OPEN_INDEX, -1);
        } else if (extras != null && extras.containsKey(KEY_GOTO_CHAPTER)) {
            chapIndex = extras.getInt(KEY_GOTO_CHAPTER, -1);
        }
        args.putInt(KEY_CHAP_INDEX, chapIndex);
        sApplyStartIndex = chapIndex >= 0;

        mBrowserFragment = new BookBrowserFragment();
        mBrowserFragment.setArguments(args);
        getCoverFragmentManager().startFragment(mBrowserFragment, mContainer);
    }

    @Override
    public void onDestroy() {
        getHandler().removeCallbacks(mOffScreenRunnable);
        super.onDestroy();
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    /** The reader has the book open: the opening flags are done with. */
    public void resetReadState() {
        sOpeningBook = false;
        isOpeningBook = false;
    }

    public AddShelfButton getAddShelfButton() {
        return mAddShelfButton;
    }

    /** Sets the screen orientation (the video player turns it for full screen). */
    public void setScreenOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    // ---- screen on ----

    public void setScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void offScreenOn() {
        if (!mForceScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Keeps the screen on for the screen-off timeout from now (always, when forced). */
    public void restScreenOn() {
        setScreenOn();
        getHandler().removeCallbacks(mOffScreenRunnable);
        if (!mForceScreenOn) {
            getHandler().postDelayed(mOffScreenRunnable, mScreenTimeOut);
        }
    }

    /** Ends a forced screen-on and goes back to the timeout. */
    public void restoreScreenState() {
        mForceScreenOn = false;
        restScreenOn();
    }

    // ---- dialogs ----

    public void setProgressDialogNeedHideNavBar(boolean hide) {
        mProgressDialogNeedHideNavBar = hide;
    }

    @Override
    public void showProgressDialog(String msg, APP.ProgressDialogListener listener, Object param) {
        super.showProgressDialog(msg, listener, param);
        if (mProgressDialogNeedHideNavBar) {
            SystemBarUtil.closeNavigationBar(this);
        }
    }

    /**
     * Asks the server again for the DRM licence of a book the reader could not open; with it the
     * reader opens the book again (message 410), without it the reader closes (message 406).
     */
    public void checkBookDrm(int bookId, String drmBookPath) {
        DrmTokenTask task = new DrmTokenTask(bookId, -9527, false);
        DownloadManager.getInstance().submit(task, new DownloadCallback() {
            @Override
            public void onResult(ChapterTask task, boolean result, Object data) {
                BaseFragment fragment = getCoverFragmentManager().getTopFragment();
                if (fragment instanceof BookBrowserFragment && fragment.getHandler() != null) {
                    fragment.getHandler().sendEmptyMessage(result ? 410 : 406);
                }
            }
        });
    }
}
