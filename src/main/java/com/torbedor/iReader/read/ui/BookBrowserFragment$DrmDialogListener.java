/*
 * Reacts to button presses on the DRM dialog for the book described by info. Each branch first
 * sends a click event whose cli_res_type names the choice, then acts on it. A which of 13 either
 * resets and reloads the book or opens the VIP center page, depending on info.mStatus. A which of
 * 11 orders the chapter through ChapterOrderManager, or sends a non-serialized book through the
 * scheme handler, unless drmNoticeOnly is set. Any other press, or 11 with drmNoticeOnly set, may
 * close the reader and always stops TTS. The fragment fields orderStarted, orderChapterId,
 * vipPageOpened and shelfRedirected are written here.
 */
package com.torbedor.iReader.read.ui;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Entrance.PageNavigator;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.read.TtsNew.TTSEntryUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Map;

import order.ChapterOrderManager;
import track.TraceLogger;
import vip.VipUrls;

class BookBrowserFragment$DrmDialogListener implements IDefaultFooterListener {
    final BookBrowserFragment fragment;
    /**
     * Supplies bookId, chapterId, mStatus and msgType to the branches; msgType is sent as
     * cli_res_id in every click event.
     */
    final DrmResultInfo info;

    BookBrowserFragment$DrmDialogListener(BookBrowserFragment fragment, DrmResultInfo info) {
        this.fragment = fragment;
        this.info = info;
    }

    @Override
    public void onEvent(int which, Object msg) {
        // An mStatus of 1 or 3 sends which 13 to the VIP branch below; any other status takes this
        // reading branch.
        if (which == 13 && (1 != info.mStatus  && 3 != info.mStatus) ) {
            Map<String, String> obj = new ArrayMap<>();
            obj.put("page_type", "reading");
            obj.put("page_key", fragment.getBookId4());
            obj.put("page_name", fragment.getBookName());
            obj.put("cli_res_type", "read");
            obj.put("cli_res_id", String.valueOf(info.msgType));
            obj.put("cli_res_name", "drm弹窗");
            BEvent.clickEvent(obj, true, null);
            if (fragment.isSerializedBook()) {
                // reset reading position to the start of the book
                String pos = core.createPosition(0, 0, false);
                if (pos != null) {
                    fragment.bookController.setPosition(pos);
                }
                fragment.reloadBook();
            } else if (fragment.bookController.getOpenFrom() == 5) {
                fragment.bookBrowserActivity.openBookAt(fragment.bookController.getBookItem().mBookID, fragment.bookController.getReadPosition());
            }
            // Returning here keeps the 13 cases out of the finish and TTS-stop handling at the end
            // of the method.
            return;
        } else if (which == 13) {
            Map<String, String> obj = new ArrayMap<>();
            obj.put("page_type", "reading");
            obj.put("page_key", fragment.getBookId4());
            obj.put("page_name", fragment.getBookName());
            obj.put("cli_res_type", "buy_vip");
            obj.put("cli_res_id", String.valueOf(info.msgType));
            obj.put("cli_res_name", "drm弹窗");
            BEvent.clickEvent(obj, true, null);
            // Set before the page opens; for serialized books the DRM chapter id is also kept as
            // orderChapterId.
            fragment.vipPageOpened = true;
            if (fragment.isSerializedBook()) {
                fragment.orderChapterId = info.chapterId;
            }
            // The URL is built in three steps: vipCenterUrl, then the common parameters appended
            // without a signature, then pk and pca pinned on.
            String url = VipUrls.vipCenterUrl;
            url = URL.appendURLParamNoSign(url);
            url = Util.pinUrlParam(url, "pk=CLI_my_vip&pca=reading");
            PageNavigator.openUrl(fragment.getActivity(), url, false, false);
            return;
        }

        // Buying needs drmNoticeOnly to be false; when it is true, 11 falls to the notice branch
        // below.
        if (which == 11 && !fragment.drmNoticeOnly) {
            //buy
            Map<String, String> obj = new ArrayMap<>();
            obj.put("page_type", "reading");
            obj.put("page_key", fragment.getBookId4());
            obj.put("page_name", fragment.getBookName());
            obj.put("cli_res_type", "buy");
            obj.put("cli_res_id", String.valueOf(info.msgType));
            obj.put("cli_res_name", "drm弹窗");
            BEvent.clickEvent(obj, true, null);
            // When getNetType returns -1, a message is shown instead of ordering. The reader
            // closes unless a serialized book is still opening.
            if (Device.getNetType() == -1) {
                fragment.showMessage(10);
                if (!(fragment.isSerializedBook() && fragment.isOpeningBook)) {
                    fragment.finish();
                }
            } else {
                // Set for both the serialized order and the shelf redirect below.
                fragment.orderStarted = true;
                if (fragment.isSerializedBook()) {
                    fragment.orderChapterId = info.chapterId;
                    // The progress dialog is shown before the order starts: DrmOrderCallback hides
                    // it when the order completes, and OrderCancelCallback handles a cancel.
                    APP.showProgressDialog(APP.getString(R.string.loading_order), new BookBrowserFragment$DrmDialogListener$OrderCancelCallback(this), null);
                    TraceLogger.getInstance().log("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + info.bookId + ",chapter=" + info.chapterId);
                    // The auto-order choice is worked out from the chapter id and the fragment's
                    // order type, then passed to orderChapter with the order source.
                    boolean isAutoOrder = fragment.isAutoOrder(info.chapterId, fragment.getOrderType(), false);
                    ChapterOrderManager.getInstance().orderChapter(info.bookId, info.chapterId, new BookBrowserFragment$DrmDialogListener$DrmOrderCallback(this), fragment.getOrderSource(), isAutoOrder);
                } else {
                    // Books that are not serialized are not ordered here; a scheme link holding
                    // the book id is opened instead. The flag is set before the controller and
                    // book item are checked for null.
                    fragment.shelfRedirected = true;
                    if (fragment.bookController != null && fragment.bookController.getBookItem() != null) {
                        String link = "iReaderEpub://book?bookid=" + fragment.bookController.getBookItem().mBookID;
                        fragment.schemeHandler.open(fragment.getActivity(), fragment.bookController, link);
                    }
                }
            }
        } else {
            if (which == 11 && fragment.drmNoticeOnly) {
                //knew
                Map<String, String> obj = new ArrayMap<>();
                obj.put("page_type", "reading");
                obj.put("page_key", fragment.getBookId4());
                obj.put("page_name", fragment.getBookName());
                obj.put("cli_res_type", "know");
                obj.put("cli_res_id", String.valueOf(info.msgType));
                obj.put("cli_res_name", "drm弹窗");
                BEvent.clickEvent(obj, true, null);
            } else {
                //cancel
                Map<String, String> obj = new ArrayMap<>();
                obj.put("page_type", "reading");
                obj.put("page_key", fragment.getBookId4());
                obj.put("page_name", fragment.getBookName());
                obj.put("cli_res_type", "cancel");
                obj.put("cli_res_id", String.valueOf(info.msgType));
                obj.put("cli_res_name", "drm弹窗");
                BEvent.clickEvent(obj, true, null);
            }
            // The same closing rule as in the offline case: a serialized book that is still
            // opening keeps the fragment alive.
            if (!(fragment.isSerializedBook() && fragment.isOpeningBook)) {
                fragment.finish();
            }
            // TTS is stopped with the fee reason for both the notice press and the cancel press.
            TTSEntryUtils.stopTTS(BID.TTSStopBy.fee);
            // The chapter UI of the menu bar is refreshed only while the bar exists and is shown.
            if  (fragment.readMenuBar != null && fragment.readMenuBar.isShown()) {
                fragment.readMenuBar.refreshChapUI();
            }
        }
    }
}
