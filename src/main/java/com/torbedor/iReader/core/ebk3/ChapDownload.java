/*
 * Downloads one chapter file and, when it lands, either only updates ChapterDownloadManager or
 * appends the chapter into the book file and then opens the book or adds it to the shelf. init
 * stores the book and chapter IDs and the book path, and sets both open flags. setURL rebuilds the
 * URL with the book ID. onFinish runs on the application handler: it drops the task and starts the
 * next waiting one. If the book file is missing, it first fetches the book header through
 * mHeaderHttpChannel, and completion of that request calls appendAndOpen. cancel stops the chapter
 * download and both side channels.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.report.report.ReportField;

import app.bookshelf.links.BookShelfRepo;
import app.velvalor.ChapterDownloadManager;
import app.chm.reader.BaseBookReader;
import app.check.BookFileChecker;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.report.ReportSender;

public class ChapDownload extends Download {
    /**
     * The book ID goes into the chapter URL, the header URL and the saved row; the chapter ID tags
     * the header request and picks the chapter that is opened.
     */
    public int mBookID;
    public int mChapID;
    /**
     * Cancelled and its file deleted in cancel, together with the header channel.
     */
    public HttpChannel mCoverhHttpChannel;
    public HttpChannel mHeaderHttpChannel;
    /**
     * init sets this to true, so closeOpen only has effect when called after init.
     */
    public boolean isOpen;
    public String mBookPathName;
    public boolean mIsAutoOpenBook;                    // 标记是否自动打开书籍

    public static final int CHAP_LIVE_NOT_EXIST = 0;
    public static final int CHAP_LIVE_WAIT_SHOW_ORDER = 5;

    public ChapDownload() {
        enableSwitchCdn(true);
        setFileType("cap");
    }

    /**
     * Like closeOpen, this only lasts if called after init, which re-arms the flag; with it off,
     * appendAndOpen adds the book to the shelf instead of opening it.
     */
    public void closeAutoOpen() {
        mIsAutoOpenBook = false;
    }

    /**
     * After this the download only updates ChapterDownloadManager; nothing is appended or opened.
     */
    public void closeOpen() {
        isOpen = false;
    }

    @Override
    public boolean checkFile(String path) {
        // A downloaded chapter is accepted only if the native ebk3 chapter CRC check passes on it.
        return core.checkEbk3ChapCRC(path);
    }

    @Override
    public void cancel() {
        // After the base class stops the chapter download, each side channel is cancelled, its
        // partial file is deleted and the field is nulled, so a second cancel skips it.
        super.cancel();

        if (mHeaderHttpChannel != null) {
            mHeaderHttpChannel.cancel();
            mHeaderHttpChannel.deleteFile();
            mHeaderHttpChannel = null;
        }

        if (mCoverhHttpChannel != null) {
            mCoverhHttpChannel.cancel();
            mCoverhHttpChannel.deleteFile();
            mCoverhHttpChannel = null;
        }
    }


    public void init(int bookID, int chapID, String url, String bookFilePathName, String filePathName) {
        // Common query parameters are appended before the base class stores the URL.
        super.init(URL.appendURLParam(url), filePathName, 0, true);
        mBookID = bookID;
        mChapID = chapID;
        mBookPathName = bookFilePathName;
        isOpen = true;
        mIsAutoOpenBook = true;
        // 删除可能存在的老文件
        FILE.delete(filePathName);
    }

    @Override
    public void setURL(String url) {
        // The URL is rebuilt by BookShelfRepo from the given URL and whatever mBookID holds at the
        // moment of the call.
        super.setURL(BookShelfRepo.getInstance().buildChapUrl(url, mBookID));
    }
    /**
     * 确认插入
     */
    private void insertBookToShelf() {
        BaseBookReader.createForFile(mBookPathName);
        APP.sendEmptyMessage(10111);
    }

    @Override
    public void save() {
        // With no book path there is nothing to record, and an existing row for the path stops the
        // insert.
        if (mBookPathName == null || mBookPathName.length() == 0)
            return;
        BookItem book = DBAdapter.getInstance().queryBook(mBookPathName);
        if (book != null) {
            return;
        }
        // The name is the book file name without extension, the cover path is derived from the
        // book path, and the type is fixed at 10.
        book = new BookItem();
        book.mFile = mBookPathName;
        book.mName = FILE.getNameNoPostfix(book.mFile);
        book.mCoverPath = PATH.getCoverPathName(mBookPathName);
        book.mBookID = mBookID;
        book.mType = 10;
        DBAdapter.getInstance().insertBook(book);
    }

    @Override
    public void onFinish() {
        // All completion work is posted to the application handler, so manager calls and file
        // appends run there.
        IreaderApplication.getInstance().getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The task is removed only if the chapter file is on disk; the next
                        // waiting task starts either way.
                        if (FILE.isExist(mDownloadInfo.filePathName)) {
                            ChapterDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
                        }
                        ChapterDownloadManager.getInstance().startNextWaitingTask();

                        // 非打开下载, 只标记下载完成
                        if (!isOpen) {
                            return;
                        }
                        // With a book path, the chapter goes into the existing book, or the header
                        // is fetched first and the append runs when it arrives. Without a book
                        // path, only a chapter that exists on disk is sent as message 111.
                        if (mBookPathName != null && mBookPathName.length() > 0) {
                            if (FILE.isExist(mBookPathName)) {
                                appendAndOpen();
                            } else {
                                // 头文件下载
                                headerDownload();
                            }
                        } else {
                            if (FILE.isExist(mDownloadInfo.filePathName)) {
                                APP.sendMessage(111, mDownloadInfo.filePathName);
                            }

                        }
                    }
                }
        );


    }

    /**
     * 附加章节并打开书籍
     */
    private void appendAndOpen() {
        // If the book cannot take appends, the progress dialog is hidden and nothing is appended
        // or opened.
        if (!APP.canBookAppend(mBookPathName)) {
            APP.hideProgressDialog();
            return;
        }
        final String str = FILE.getExt(mBookPathName);
        // epub books use the epub append, whose result is not checked; other books use the chapter
        // append, whose failure can be reported.
        if (str != null && "epub".equalsIgnoreCase(str)) {
            core.appendEpubFile(mBookPathName, mDownloadInfo.filePathName);
        } else {
            ZLError error = new ZLError();
            boolean ret = core.appendChapFile(mBookPathName, mDownloadInfo.filePathName, mBookID, error);
            // A report is sent only when BookFileChecker accepts the book path, the append failed
            // and the error code is not 205. For example, code 3 on such a book sends an OPEN_BOOK
            // report with scene_reason 5.
            if (BookFileChecker.isBookFile(mBookPathName) && !ret && error.code != 205) {
                // 上报
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("book_id", "" + mBookID);
                params.put("bookPath", mBookPathName);
                String chapPath = mDownloadInfo.filePathName;
                // The report points at the chapter's .error copy when one exists, otherwise at the
                // chapter itself.
                params.put("chapPath", FILE.isExist(chapPath + ".error") ? (chapPath + ".error") : chapPath);
                params.put("scene_reason_code", "" + error.code);
                params.put("error_msg", "on ChapDownload.appendAndOpen::" + error.toString());
                params.put("scene_reason", "" + CHAP_LIVE_WAIT_SHOW_ORDER);
                ReportSender.send(ReportField.OPEN_BOOK, params);
            }
        }
        // This runs even after a failed append. The book becomes current and is then either opened
        // at mChapID or just added to the shelf.
        APP.setCurrBook(mBookPathName, 2);
        if (mIsAutoOpenBook) {
            ChapterDownloadManager.openBook(mBookPathName, mChapID, false);
        } else {
            insertBookToShelf();
        }
    }

    /**
     * 书籍文件不存在,下载书籍头文件
     */
    private void headerDownload() {
        // The header is saved directly to mBookPathName, so the later appendAndOpen finds the book
        // file in place.
        String url = URL.appendURLParam(URL.URL_HEADER_DOWNLOAD + mBookID);
        mHeaderHttpChannel = new HttpChannel();
        mHeaderHttpChannel.setTag(String.valueOf(mChapID));
        mHeaderHttpChannel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int type, Object obj) {
                // Errors go to this class's onError, which drops the chapter task; event type 7
                // posts appendAndOpen to the handler.
                if (type == PluginRely.HTTP_EVENT_ON_ERROR) {
                    onError();
                } else if (type == 7) {
                    IreaderApplication.getInstance().getHandler().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    appendAndOpen();
                                }
                            }
                    );
                }
            }
        });
        mHeaderHttpChannel.downloadFile(url, mBookPathName);
    }


    @Override
    public void onError() {
        // The failed download is dropped from ChapterDownloadManager and the chapter path is sent in a
        // message, both on the handler.
        IreaderApplication.getInstance().getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        ChapterDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
                        APP.sendMessage(112, mDownloadInfo.filePathName);
                    }
                }
        );
    }

}
