package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFontList;
import zalverel.autoorder.AutoOrderHelper;
import zalverel.book.BookController;
import zalverel.fee.FeeCallback;
import zalverel.fee.FeeTask;
import zalverel.log.FeeLogger;
import zalverel.order.ChapterOrderManager;
import zalverel.presenter.BookBrowserPresenter;
import zalverel.read.ReadHelper;
import zalverel.reader.ReaderCallback;
import zalverel.text.StringUtil;
import zalverel.tts.TtsController;
import zalverel.url.UrlConfig;
import zalverel.web.WebLauncher;
import java.lang.reflect.Field;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader, ReaderCallback, JNIChapterGraphKeywordCallback
{
    public Activity_BookBrowser_TXT activity;
    public String bookId;
    public String bookPath;
    public IReadWidget readWidget;
    public boolean needsReload;
    public boolean mIsFullScreen;
    public LayoutCore layoutCore;
    public boolean fullscreenMode;
    public TtsController ttsController;
    public WindowReadFontList readFontList;
    public WindowCustomBackgroundTheme backgroundThemeWindow;
    public VideoDrawingCacheEntity drawingCache;
    public boolean isAutoScrolling;
    public Paint mPaint;
    public boolean isFirstOpen;
    public boolean isVerticalLayout;
    public ReadHelper brightnessController;
    public BookController bookController;
    public BookView bookView;

    public String drmBookPath;
    public LinearLayout mRootLayout;
    public String bookDetailData;
    public boolean isWaiting;
    public int lastPageId = -10;
    public String adReadStartKey = "ad_read_start";
    public String adInsertPageKey = "ad_insert_page_new";
    public boolean isOpeningBook;
    public Time time = new Time();

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness through reflection. The Field is cached
     * in a static after the first successful lookup.
     */
    public static class ButtonBrightnessHelper {
        public static Field buttonBrightnessField;

        /**
         * Returns true once the field is cached. Lookup failures are logged and return false,
         * leaving the field null so the next call tries again.
         */
        public static boolean ensureButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        /**
         * Does nothing until ensureButtonBrightnessField has succeeded. Reflection errors from
         * setFloat are logged, not thrown.
         */
        public static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(params, value);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Clears no flags and adds anti-aliasing and bitmap filtering, which smooths the rounded clip
     * and the scaled video frame.
     */
    public final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * 1 * 60 * 1000 = 60000 ms.
     */
    public static final long ONE_MINUTE_MILLIS = 1 * 60 * 1000;
    public static final String DICT_DIR_NAME = "dict";

    /**
     * When run, sets the search flag to true.
     */
    public class DelayedRefreshTask implements Runnable {
        @Override
        public void run() {
            BookBrowserFragment.setSearchFlag(BookBrowserFragment.this, true);
        }
    }

    /**
     * 弹出DRM版权错误对话框（带按钮型）
     */
    private void showDrmErrorDialog(final DrmResultInfo drmResult) {
        // 强制清除进度条弹框
        APP.hideProgressDialog();

        // For special book types with auto-order on, no dialog is shown: the chapter is ordered
        // directly and the outcome handled in the callback. The early return keeps the dialog path
        // below from also running.
        if (isSpecialBookType() && AutoOrderHelper.isAutoOrder(drmResult.bookId)) {
            FeeCallback feeCallback = new FeeCallback() {
                @Override
                public void onResult(FeeTask task, boolean result, Object tag) {
                    // 强制清除进度条弹框
                    APP.hideProgressDialog();

                    // On a successful order the reader resumes: invokeDpzAction when the menu is
                    // hidden, otherwise the chapter is reopened, through the serialized-epub task
                    // when a book item exists, else through openSerializedEpub plus reloadChapter.
                    if (result) {
                        if (!isMenuVisible(BookBrowserFragment.this)) {
                            invokeDpzAction(BookBrowserFragment.this);
                        } else {
                            if (bookController != null && bookController.getBookItem() != null) {
                                startSerializedEpubTask(BookBrowserFragment.this, bookController.getBookItem().mBookID,
                                        drmResult.chapterId, true);
                            } else {
                                writeLog(BookBrowserFragment.this, "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder");
                                openSerializedEpub(BookBrowserFragment.this, drmResult.bookId, drmResult.chapterId, false);
                                reloadChapter(drmResult.chapterId);
                            }
                        }
                    } else {
                        // On a failed order, auto scroll stops and the core is told the chapter
                        // download failed.
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            };
            FeeLogger.getInstance().log("chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + drmResult.bookId + ",chapter=" + drmResult.chapterId);
            ChapterOrderManager.getInstance().orderChapter(drmResult.bookId, drmResult.chapterId,
                    feeCallback, false);
            return;
        }

        String msg = drmResult.msg;
        // An empty server message falls back to the generic DRM error text.
        if (StringUtil.isEmpty(msg)) {
            msg = getString(R.string.tip_openbook_fail_drm_usr_invalid);
        }

        // Assumes the fragment is attached to an ActivityBase; the same activity's controller both
        // receives the listener and shows the dialog.
        final ActivityBase activity = (ActivityBase) getActivity();
        activity.getAlertDialogController()
                .setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int type, Object obj) {
                        // Event 13 splits by status: statuses outside 1, 3 and 4 log a "read"
                        // click and continue reading; 1, 3 and 4 log "buy_vip" and open a VIP web
                        // page.
                        if (type == 13) {
                            // These status values (1, 3, 4) also pick the button labels further
                            // down, so a change here must match the label block.
                            if (1 != drmResult.mStatus && 4 != drmResult.mStatus && 3 != drmResult.mStatus) {
                                Map<String, String> map = new ArrayMap<>();
                                map.put("page_type", "reading");
                                map.put("page_key", getPageKey());
                                map.put("page_name", getPageName());
                                map.put("cli_res_type", "read");
                                map.put("cli_res_id", String.valueOf(drmResult.msgType));
                                map.put("cli_res_name", "drm\u5f39\u7a97");
                                BEvent.clickEvent(map, true, null);

                                if (isFeeChapter(BookBrowserFragment.this)) {
                                    // A position is saved only when the core returns one; a null
                                    // position is skipped rather than stored.
                                    String pos = core.createPosition(0, 0, false);
                                    if (pos != null)
                                        bookController.savePosition(pos);
                                    invokeDpzAction(BookBrowserFragment.this);
                                } else if (bookController.getBookType() == 5) {
                                    getBrightnessController(BookBrowserFragment.this)
                                            .checkBookDrm(bookController.getBookItem().mBookID, drmBookPath);
                                }
                                return;
                            }

                            Map<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_key", getPageKey());
                            map.put("page_name", getPageName());
                            map.put("cli_res_type", "buy_vip");
                            map.put("cli_res_id", String.valueOf(drmResult.msgType));
                            map.put("cli_res_name", "drm\u5f39\u7a97");
                            BEvent.clickEvent(map, true, null);

                            // The pending-download flag is set before the web page opens.
                            setPendingDownload(BookBrowserFragment.this, true);
                            String url;
                            if (isFeeChapter(BookBrowserFragment.this)) {
                                setLastIndex(BookBrowserFragment.this, drmResult.chapterId);
                            }

                            // Status 4 opens the SVIP page, matching the neutral1 label it gets
                            // below; every other status here opens the my-VIP page.
                            if (4 == drmResult.mStatus) {
                                url = Util.pinUrlParam(
                                        URL.appendURLParamNoSign(UrlConfig.URL_SVIP), "pk=svip&pca=reading");
                            } else {
                                url = Util.pinUrlParam(
                                        URL.appendURLParamNoSign(UrlConfig.URL_MY_VIP), "pk=CLI_my_vip&pca=reading");
                            }
                            WebLauncher.openUrl(getActivity(), url, false, false);
                            return;
                        }

                        // Event 11 means buy when readWaitingFlag is false and acknowledge when it
                        // is true; the two cases log different click types.
                        if (type == 11 && !readWaitingFlag(BookBrowserFragment.this)) {// 立即购买的监听
                            Map<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_key", getPageKey());
                            map.put("page_name", getPageName());
                            map.put("cli_res_type", "buy");
                            map.put("cli_res_id", String.valueOf(drmResult.msgType));
                            map.put("cli_res_name", "drm\u5f39\u7a97");
                            BEvent.clickEvent(map, true, null);

                            // With Device.getNetType() at -1 no order is attempted. The reader
                            // closes unless a fee chapter is open with the menu shown.
                            if (Device.getNetType() == -1) {
                                forApplyTurnMode(BookBrowserFragment.this, 10);
                                if (!(isFeeChapter(BookBrowserFragment.this) && isMenuVisible(BookBrowserFragment.this))) {
                                    BookBrowserFragment.this.finish();// 退出阅读界面
                                }
                                return;
                            }
                            // The pending-payment flag is set before ordering so it is already in
                            // place when the order result arrives.
                            setPendingPayment(BookBrowserFragment.this, true);
                            if (isFeeChapter(BookBrowserFragment.this)) {
                                setLastIndex(BookBrowserFragment.this, drmResult.chapterId);
                                // Cancelling the progress dialog closes the reader only when the
                                // menu is hidden. This order passes a null callback, unlike the
                                // auto-order path.
                                APP.showProgressDialog(
                                        APP.getString(R.string.loading_order),
                                        new ChapterOrderManager.OrderCancelListener() {
                                            @Override
                                            public void onCancel(Object obj) {
                                                super.onCancel(obj);
                                                if (!isMenuVisible(BookBrowserFragment.this)) {
                                                    BookBrowserFragment.this.finish();// 退出阅读界面
                                                }
                                            }
                                        }, null);
                                FeeLogger.getInstance().log("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + drmResult.bookId + ",chapter=" + drmResult.chapterId);
                                ChapterOrderManager.getInstance().orderChapter(drmResult.bookId, drmResult.chapterId, null, false);
                            } else {
                                // For non-fee chapters the user is sent to the book's page. If
                                // there is no book item, nothing happens beyond setting the
                                // pending-order flag.
                                setPendingOrder(BookBrowserFragment.this, true);
                                if (bookController != null && bookController.getBookItem() != null) {
                                    String bookId = bookController.getBookItem().mBookID;
                                    String url = "iReaderEpub://book?bookid=" + bookId;
                                    getEventDispatcher(BookBrowserFragment.this).jumpToBook(
                                            getActivity(), bookController, url);
                                }
                            }
                        } else {
                            if (type == 11 && readWaitingFlag(BookBrowserFragment.this)) {// 我知道了的监听
                                Map<String, String> map = new ArrayMap<>();
                                map.put("page_type", "reading");
                                map.put("page_key", getPageKey());
                                map.put("page_name", getPageName());
                                map.put("cli_res_type", "know");
                                map.put("cli_res_id", String.valueOf(drmResult.msgType));
                                map.put("cli_res_name", "drm\u5f39\u7a97");
                                BEvent.clickEvent(map, true, null);

                            } else {
                                // Every event not handled above logs a "cancel" click.
                                Map<String, String> map = new ArrayMap<>();
                                map.put("page_type", "reading");
                                map.put("page_key", getPageKey());
                                map.put("page_name", getPageName());
                                map.put("cli_res_type", "cancel");
                                map.put("cli_res_id", String.valueOf(drmResult.msgType));
                                map.put("cli_res_name", "drm\u5f39\u7a97");
                                BEvent.clickEvent(map, true, null);
                            }

                            // 退出阅读界面
                            if (!(isFeeChapter(BookBrowserFragment.this) && isMenuVisible(BookBrowserFragment.this))) {
                                // The reader is kept open only for a fee chapter with the menu
                                // showing.
                                BookBrowserFragment.this.finish();
                            }

                            // 停止听书
                            if (ttsController != null) {
                                // Listening is stopped with the fee reason so it does not keep
                                // reading past the blocked chapter.
                                ttsController.stop(BID.TTSStopBy.fee, true);
                            }

                            // The chapter UI is refreshed only while the menu bar is on screen.
                            if (getReadMenuBar(BookBrowserFragment.this) != null && getReadMenuBar(BookBrowserFragment.this).isShown()) {
                                getReadMenuBar(BookBrowserFragment.this).refreshChapUI();
                            }
                        }
                    }
                });
        String left = getString(R.string.btn_cancel);
        String right = getString(R.string.drm_error_dialog_positive);
        String middle = "";
        // isWaiting is reset for each dialog, so a status-3 dialog does not carry over into the
        // next one.
        isWaiting = false;
        // Status 1 and 4 get a middle button. Status 3 gets one button only: the left label is
        // cleared and isWaiting is set. Otherwise a free-read middle button is shown, but not
        // while the book is opening or for magazines.
        if (1 == drmResult.mStatus) {
            middle = getString(R.string.drm_error_dialog_neutral);
        } else if (4 == drmResult.mStatus) {
            middle = getString(R.string.drm_error_dialog_neutral1);
        } else if (3 == drmResult.mStatus) {
            left = "";
            right = getString(R.string.drm_error_dialog_single_btn);
            isWaiting = true;
        } else if (!isOpeningBook && !bookController.getBookItem().isMagazine()) {
            // 单本免费阅读,杂志不显示该按钮
            middle = getString(R.string.drm_error_dialog_free_read);
        }
        // The exposure event is logged before the dialog is shown.
        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_key", getPageKey());
        map.put("page_name", getPageName());
        map.put("cli_res_type", "expose");
        map.put("cli_res_id", String.valueOf(drmResult.msgType));
        map.put("cli_res_name", "drm\u5f39\u7a97");
        BEvent.showEvent(map, true, null);

        activity.getAlertDialogController().showDialog(activity, msg,
                getString(R.string.ask_tital), left, middle, right, true,
                false);
    }

    /**
     * Jumps to the offset within the chapter with the flag false and no callback.
     */
    private void gotoPosition(int chapId, int offset) {
        turnToSerializedChapter(chapId, offset, false, null);
    }

    /**
     * Passes an empty third argument to setOpenFailResult.
     */
    private void showTitledDialog(int id, String name) {
        setOpenFailResult(id, name, "");
    }

    //保持屏幕常亮
    private final void keepScreenOn() {
        // The pending off-screen runnable is removed before setScreenOn, so an earlier posted task
        // cannot turn the screen off afterwards. With no handler there is nothing to remove.
        activity.mForceScreenOn = true;
        if (getHandler() != null) {
            getHandler().removeCallbacks(activity.mOffScreenRunnable);
        }
        activity.setScreenOn();
    }

    /**
     * 释放屏幕常亮
     */
    private final void releaseScreenOn() {
        activity.restoreScreenState();
    }

    /**
     * 画视频
     *
     * @param canvas
     * @param videoEntity
     * @return 始终为true
     */
    private boolean drawVideoEntity(Canvas canvas, VideoDrawingCacheEntity videoEntity) {
        // Each corner takes its x and y radius from the same value, so every corner is circular.
        float[] corne = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        corne[0] = videoEntity.getLeftTopCorner();
        corne[1] = videoEntity.getLeftTopCorner();
        corne[2] = videoEntity.getRightTopCorner();
        corne[3] = videoEntity.getRightTopCorner();
        corne[4] = videoEntity.getLeftBottomCorner();
        corne[5] = videoEntity.getLeftBottomCorner();
        corne[6] = videoEntity.getRightBottomCorner();
        corne[7] = videoEntity.getRightBottomCorner();
        canvas.setDrawFilter(drawFilter);
        Path path = new Path();
        RectF oval = toRectF(videoEntity);
        path.addRoundRect(oval, corne, Path.Direction.CW);
        Bitmap drawVideo = videoEntity.getVideoBitmap();
        // A default-rect entity is filled black. Otherwise the frame is drawn only if its bitmap
        // exists and is not recycled. If neither holds, no frame is drawn.
        if (videoEntity.isDrawDefaultRect()) {
            initBlackPaint();
            canvas.drawPath(path, mPaint);
        } else if (drawVideo != null && !drawVideo.isRecycled()) { //拿到bitmap
            // save and restore keep the rounded clip from affecting later drawing on this canvas.
            canvas.save();
            canvas.clipPath(path);
            // A null source rect draws the whole bitmap scaled into the entity's rect.
            canvas.drawBitmap(drawVideo, null, oval, null);
            canvas.restore();
        }

        // The play button is centred in the entity. For example, with left 100, right 300 and
        // width 40, x = 100 + 100 - 20 = 180.
        Bitmap playBitmap = videoEntity.getPlayBtnBitmap();
        if (playBitmap != null && !playBitmap.isRecycled()) {
            canvas.drawBitmap(playBitmap,
                    (int) (videoEntity.getLeftX() + (videoEntity.getRightX() - videoEntity.getLeftX()) * 1f / 2 - playBitmap.getWidth() * 1f / 2),
                    (int) (videoEntity.getLeftY() + (videoEntity.getRightY() - videoEntity.getLeftY()) * 1f / 2 - playBitmap.getHeight() * 1f / 2),
                    null);
        }

        // The cached entity is cleared after every draw, and the method always returns true.
        drawingCache = null;
        return true;
    }

    /**
     * Returns the list's existing adapter, unwrapping a HeaderViewListAdapter when headers or
     * footers were added. Otherwise it returns a new adapter that is not attached to the list. A
     * new adapter is built on every call even when it is discarded.
     */
    private ChapterListAdapter getOrCreateAdapter(ListView mChapList, boolean ifcanShowTitle) {
        ChapterListAdapter adapter = new ChapterListAdapter(null, false, ifcanShowTitle);
        if (mChapList.getAdapter() instanceof ChapterListAdapter) {
            adapter = (ChapterListAdapter) mChapList.getAdapter();
        } else if (mChapList.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (ChapterListAdapter) ((HeaderViewListAdapter) mChapList.getAdapter()).getWrappedAdapter();
        }
        return adapter;
    }

    /**
     * Returns the same presenter as getReaderPresenter.
     */
    public static FragmentPresenter getPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void openAdPage(BookBrowserFragment fragment, boolean isFromAD, String firstParam, String secondParam, String pageActID) {
        fragment.openKnowledgeActivity(isFromAD, firstParam, secondParam, pageActID);
    }

    public static ListDialogHelper getListDialogHelper(BookBrowserFragment fragment) {
        return fragment.mListDialogHelper;
    }

    public static FragmentPresenter getReaderPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }
}
