/*
 * Shows the reader's "more" menu window and turns each picked item into an action: most items are
 * forwarded to a ListenerMenuBar as onMenuBar(0, code, 0, 0), while share, add-to-book-list and
 * channel-share items call the share and analytics services directly. showMenu records the
 * activity and menu bar in fields that the item callback later reads through the static accessors,
 * so those fields describe the most recent showing. A bitmap given to showMenuWithBitmap is kept
 * in shareBitmap and, when the share item is picked, composed with a branding image, saved as a
 * JPEG in a cache path and shared. The book comes from one of three constructors and must be
 * present before a menu is shown.
 */
package app.magazine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.util.ArrayMap;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerSite;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadMoreMenu;

import analytics.AnalyticsTracker;
import analytics.EventTracker;
import zalverel.cartoon.CartoonBookHelper;
import app.chm.reader.BaseBookReader;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import app.util2.BitmapUtils;

/**
 * 阅读器菜单辅助类
 */
public class ReadMoreMenuHelper {

    /**
     * Replaced on each showMenu call; shareWithWatermark uses it for resources and sharing, so it
     * needs a prior showMenu.
     */
    public Activity activity;
    /**
     * Target for every forwarded menu action, also replaced on each showMenu call.
     */
    public ListenerMenuBar menuBar;
    /**
     * Stays null if the reader constructor gets null; showMenu reads mBookID from it, so a book is
     * required before showing.
     */
    public BookItem bookItem;
    public BaseBookReader owner;


    /**
     * Only set by showMenuWithBitmap; shareWithWatermark skips the watermark step when it is
     * invalid.
     */
    public Bitmap shareBitmap;


    /**
     * Looks the book up by id through the database adapter.
     */
    public ReadMoreMenuHelper(int bookId) {
        bookItem = DBAdapter.getInstance().queryBookID(bookId);
    }

    public ReadMoreMenuHelper(BookItem book) {
        this.bookItem = book;
    }

    public ReadMoreMenuHelper(BaseBookReader reader){
        this.owner = reader;
        if(reader != null)
            this.bookItem = reader.getBookItem();
    }


    /**
     * Book id 0 short-circuits to -1; otherwise, e.g., id 123 reads the int under
     * "circle_recent_count123", defaulting to 0.
     */
    public static int getRecentCount(int bookID) {
        if (0 == bookID)
            return -1;
        return SPHelper.getInstance().getInt("circle_recent_count" + bookID, 0);
    }

    public void showMenu(final Activity activity, final IWindowControl control,
                         ListenerMenuBar menuBar, boolean hasBrightnessView, boolean hasBackGroundView,
                         boolean isNightMode, boolean forceHideCollect, int x, int y, boolean onlyReadMachine, boolean hasShowTTs,
                         boolean hasShowNote, boolean hasShowTimer,BaseBookReader bookReader) {
        this.menuBar = menuBar;
        this.activity = activity; // 更新Activity
        // Hidden while the menu is open; the close listener below shows it again on the activity
        // current at that time.
        SystemBarUtil.closeNavigationBar(activity);
        final WindowReadMoreMenu menu = new WindowReadMoreMenu(APP.getAppContext());
        // A book id of 0 or less turns off collect-hiding and the next two flags and gives a
        // recent count of -1; any positive id enables both flags and passes forceHideCollect
        // through.
        menu.resetMenuStatus(hasBrightnessView, hasBackGroundView, isNightMode, bookItem.mBookID>0&&forceHideCollect,
                bookItem.mBookID> 0 , bookItem.mBookID > 0,
                onlyReadMachine, getRecentCount(bookItem.mBookID), hasShowNote,hasShowTimer);

        menu.setBookInfo(bookReader);


        // Only closing matters here; opening needs no extra work.
        menu.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.openNavigationBarForShowMenu(APP.getCurrActivity());
            }
        });
        // Each item pick closes the windows first, so every action below runs with the menu
        // already gone.
        menu.setListenerSite(new ListenerSite() {
            @Override
            public void onSite(MenuItem item) {
                // 关闭菜单窗口
                control.dissmiss(900000001);
                // Both window ids are dismissed, which also covers the other window when it is
                // showing.
                control.dissmiss(900000000);
                menu.closeWithoutAnimation();
                // 按菜单项 ID 转发到阅读器菜单动作
                switch (item.mId) {
                    // Ids not listed here only close the menu and do nothing more.
                    case 16:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 43, 0, 0);
                        break;
                    case 19:
                        // 分享
                        doShare(ReadMoreMenuHelper.this);
                        // The share itself runs even without a book, but the click event is logged
                        // only when one exists.
                        if (getBookItem(ReadMoreMenuHelper.this) != null) {
                            EventTracker.clickBlockEvent("reading", getBookItem(ReadMoreMenuHelper.this).mName, getBookItem(ReadMoreMenuHelper.this).mBookID + "", "share", "分享", "window", "查看更多弹窗", null);
                        }
                        // After sharing, the menu bar still gets code 11.
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 11, 0, 0);
                        break;
                    case 20:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 2, 0, 0);
                        break;
                    case 21:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 3, 0, 0);
                        break;
                    case 23:
                        // 加入书单
                        if (getBookItem(ReadMoreMenuHelper.this).mBookID > 0) {
                            // Reached only for a positive book id; the event carries page "2"
                            // before the add-to-book-list dialog opens for that single id.
                            ArrayMap<String, String> sendMap = new ArrayMap<>();
                            sendMap.put("page", "2");
                            BEvent.event("bklistPlus_click", sendMap);
                            APP.showAdd2BookListDialog(new String[]{getBookItem(ReadMoreMenuHelper.this).mBookID + ""}, null);
                        }
                        break;
                    case 24:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 21, 0, 0);
                        break;
                    case 25:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 12, 0, 0);
                        break;
                    case 26:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 14, 0, 0);
                        break;
                    case 27:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 15, 0, 0);
                        break;
                    case 28:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 16, 0, 0);
                        break;
                    case 29:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 17, 0, 0);
                        break;
                    case 30:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 22, 0, 0);
                        break;
                    case 32:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 8, 0, 0);
                        break;
                    case 33:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 42, 0, 0);
                        break;
                    case 34:
                        getMenuBar(ReadMoreMenuHelper.this).onMenuBar(0, 44, 0, 0);
                        break;
                    case 35:
                        //分享 微信
                        Share.getInstance().shareBook(getActivity(ReadMoreMenuHelper.this), String.valueOf(getBookItem(ReadMoreMenuHelper.this).mBookID), "", ShareUtil.getTypeBook(), ShareUtil.getPosReadingMenu(), "weixin", null);
                        // Channel shares (items 35 to 37) differ only in the channel string; each
                        // also records the share and a button-click event.
                        AutoReadRecorder.recordShare(String.valueOf(getBookItem(ReadMoreMenuHelper.this).mBookID), getBookItem(ReadMoreMenuHelper.this).mName);
                        AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickShare", "1");
                        break;
                    case 36:
                        //分享
                        Share.getInstance().shareBook(getActivity(ReadMoreMenuHelper.this), String.valueOf(getBookItem(ReadMoreMenuHelper.this).mBookID), "", ShareUtil.getTypeBook(), ShareUtil.getPosReadingMenu(), "weixin_friend", null);
                        AutoReadRecorder.recordShare(String.valueOf(getBookItem(ReadMoreMenuHelper.this).mBookID), getBookItem(ReadMoreMenuHelper.this).mName);
                        AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickShare", "1");
                        break;
                    case 37:
                        //分享 其他
                        Share.getInstance().shareBook(getActivity(ReadMoreMenuHelper.this), String.valueOf(getBookItem(ReadMoreMenuHelper.this).mBookID), "", ShareUtil.getTypeBook(), ShareUtil.getPosReadingMenu(), "other", null);
                        AutoReadRecorder.recordShare(String.valueOf(getBookItem(ReadMoreMenuHelper.this).mBookID), getBookItem(ReadMoreMenuHelper.this).mName);
                        AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickShare", "1");
                        break;
                }
            }
        });

        // Shown under the same id dismissed first when an item is picked.
        control.show(900000001, menu);

    }

    /**
     * 带水印分享
     *
     * @param bitmap
     */
    public void showMenuWithBitmap(final Activity activity, final IWindowControl control,
                                   ListenerMenuBar menuBar, boolean hasBrightnessView, boolean hasBackGroundView,
                                   boolean isNightMode, boolean forceHideCollect, int x, int y,
                                   Bitmap bitmap, boolean hasShowTTs, boolean hasShowNote, boolean hasShowTimer) {
        // The menu is shown first and the bitmap stored after; it is read only when the share item
        // is picked later.
        showMenuSimple(activity, control, menuBar, hasBrightnessView, hasBackGroundView,
                isNightMode, forceHideCollect, x, y, hasShowTTs,hasShowNote,hasShowTimer);
        shareBitmap = bitmap;
    }

    public void showMenuSimple(final Activity activity, final IWindowControl control,
                               ListenerMenuBar menuBar, boolean hasBrightnessView, boolean hasBackGroundView,
                               boolean isNightMode, boolean forceHideCollect, int x, int y, boolean hasShowTTs, boolean hasShowNote, boolean hasShowTimer) {
        // Passes a null reader, so the window receives no reader through setBookInfo.
        showMenu(activity, control, menuBar, hasBrightnessView, hasBackGroundView, isNightMode,
                forceHideCollect, x, y, hasShowTTs, false, hasShowNote,hasShowTimer,null);
    }

    /**
     * Static accessors let the anonymous listeners read the helper's current fields.
     */
    public static Activity getActivity(ReadMoreMenuHelper readMoreMenuHelper) {
        return readMoreMenuHelper.activity;
    }

    public static ListenerMenuBar getMenuBar(ReadMoreMenuHelper readMoreMenuHelper) {
        return readMoreMenuHelper.menuBar;
    }

    public static BookItem getBookItem(ReadMoreMenuHelper readMoreMenuHelper) {
        return readMoreMenuHelper.bookItem;
    }

    /**
     * Entry point for the share item; delegates to the private watermark routine.
     */
    public static void doShare(ReadMoreMenuHelper readMoreMenuHelper) {
        readMoreMenuHelper.shareWithWatermark();
    }

    /**
     * 带水印分享
     */
    private void shareWithWatermark() {
        // A missing or invalid bitmap only skips building the image; the book is still shared at
        // the end.
        if (!BitmapUtils.isBitmapInvalid(shareBitmap)) {
            // The cache path depends on the book's read position, and any old file there is
            // removed first.
            String cachePath = CartoonBookHelper.getShareCachePath(bookItem.mReadPosition);
            FILE.delete(cachePath);
            int width = shareBitmap.getWidth();
            int height = shareBitmap.getHeight();
            // The composed image matches the source size; RGB_565 stores no alpha.
            Bitmap shareWithMarkBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(shareWithMarkBmp);
            Bitmap branding = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_mark_w);
            canvas.drawBitmap(shareBitmap, 0, 0, null);
            // The branding is drawn flush with the bottom-left corner, e.g. a 1920-pixel-high
            // image with 200-pixel branding puts it at y = 1720.
            canvas.drawBitmap(branding, 0, height - branding.getHeight(), null);
            // JPEG at quality 50 is written to the cleared cache path.
            BitmapUtils.saveJpeg(shareWithMarkBmp, cachePath, 50);
            // Only the composed bitmap is recycled here; shareBitmap itself is left unchanged.
            shareWithMarkBmp.recycle();
        }
        // 分享
        Share.getInstance().shareBook(activity, String.valueOf(bookItem.mBookID), ShareUtil.getPosReadingMenu(), null);
    }

}
