/*
 * Handles the result of a DRM token request for one chapter, always hiding the fragment's progress
 * dialog first. On success it updates the fragment's chapter state and signals its handler; an
 * exception there becomes message 405. On failure with a DrmResultInfo, code 20708 leads to
 * handleDrmResult and a posted DrmTokenRetryRunnable. Any other code shows the error, sends 405
 * and may report an open-book failure. A failure without a DrmResultInfo sends message 920035.
 */
package com.torbedor.iReader.read.ui;

import android.os.Message;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.report.report.ReportField;

import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import app.check.BookFileChecker;
import app.check.OpenBookFailUploader;
import zalverel.report.ReportSender;

/**
 * DRM token 请求的回调。
 * 成功时按章节处理并向 Handler 发送消息；
 * 失败时按错误码处理，必要时上报打开书籍失败。
 */
public class DrmTokenCallback implements DownloadCallback {

    public final BookBrowserFragment owner;
    /**
     * chapterId and pageIndex are fixed at construction; chapterId is the arg1 of every handler
     * message sent here, and pageIndex is used only for the page refresh.
     */
    public final int chapterId;
    public final int pageIndex;

    public DrmTokenCallback(BookBrowserFragment fragment, int chapterId, int pageIndex) {
        this.owner = fragment;
        this.chapterId = chapterId;
        this.pageIndex = pageIndex;
    }

    @Override
    public void onResult(ChapterTask task, boolean success, Object extra) {
        owner.hideProgressDialog();
        if (success) {
            try {
                if (BookBrowserFragment.isSerializedEpub(owner)) {
                    BookBrowserFragment.setCurrentChapterIndex(owner, chapterId);
                    // When isMenuVisible is true, the page is refreshed and message 920037 carries
                    // the chapter id to the handler; otherwise only markChapterAdsShown runs for
                    // that chapter.
                    if (BookBrowserFragment.isMenuVisible(owner)) {
                        BookBrowserFragment.setPendingBookKey(owner, "onJNIEventDRMTokenInner,chapterId=" + chapterId);
                        BookBrowserFragment.refreshPage(owner, pageIndex, chapterId, true);
                        Message message = new Message();
                        message.what = 920037;
                        message.arg1 = chapterId;
                        owner.getHandler().sendMessage(message);
                    } else {
                        BookBrowserFragment.markChapterAdsShown(owner, chapterId);
                    }
                } else {
                    // 非 epub 兜底
                    BookBrowserFragment.setFontPanelShown(owner, true);
                    owner.getHandler().sendEmptyMessage(410);
                }
            } catch (Exception e) {
                LOG.e(e);
                Message errMsg = new Message();
                errMsg.what = 405;
                errMsg.arg1 = chapterId;
                owner.getHandler().sendMessage(errMsg);
            }
            // Returning here keeps the failure handling below from also running after a success.
            return;
        }

        if (extra instanceof DrmResultInfo) {
            DrmResultInfo drmResult = (DrmResultInfo) extra;
            if (20708 == drmResult.code) {
                BookBrowserFragment.handleDrmResult(owner, drmResult);
                // The retry is posted only while both twsManager and the handler exist; otherwise
                // a 20708 result ends after handleDrmResult.
                if (owner.twsManager != null && owner.getHandler() != null) {
                    owner.getHandler().post(new DrmTokenRetryRunnable(this));
                }
            } else {
                BookBrowserFragment.showDrmError(owner, drmResult.code, drmResult.msg);
                Message errMsg = new Message();
                errMsg.what = 405;
                errMsg.arg1 = chapterId;
                owner.getHandler().sendMessage(errMsg);
                // A report is sent only if loading is not done, the path passes
                // BookFileChecker.isBookFile, and the code is none of -9527, 20706, 20707 or
                // 20704; for example, code 20705 on an unfinished load of a book file is reported.
                if (!BookBrowserFragment.isLoadingDone(owner)
                        && BookFileChecker.isBookFile(owner.bookFilePath)
                        && drmResult.code != -9527
                        && drmResult.code != 20706
                        && drmResult.code != 20707
                        && drmResult.code != 20704) {
                    ArrayMap<String, String> extras = new ArrayMap<>();
                    extras.put("book_id", owner.getBookItemIdString());
                    // Serialized epubs also carry a mark of 1 and the failing chapter id.
                    if (BookBrowserFragment.isSerializedEpub(owner)) {
                        extras.put("serialized_epub_mark", String.valueOf(1));
                        extras.put("chapter_id", String.valueOf(chapterId));
                    }
                    extras.put("bookPath", owner.bookFilePath);
                    extras.put("scene_reason_code", String.valueOf(drmResult.code));
                    extras.put("error_msg", drmResult.msg);
                    extras.put("scene_reason", String.valueOf(2));
                    // isOpenBook is "0" when isMenuVisible is true and "1" otherwise, and the same
                    // check picks the sender: OpenBookFailUploader when true, ReportSender with
                    // OPEN_BOOK when false.
                    extras.put("isOpenBook", BookBrowserFragment.isMenuVisible(owner) ? "0" : "1");
                    if (BookBrowserFragment.isMenuVisible(owner)) {
                        OpenBookFailUploader.getInstance().post(extras);
                    } else {
                        ReportSender.send(ReportField.OPEN_BOOK, extras);
                    }
                }
            }
        } else {
            Message errMsg = new Message();
            errMsg.what = 920035;
            errMsg.arg1 = chapterId;
            owner.getHandler().sendMessage(errMsg);
        }
    }
}
