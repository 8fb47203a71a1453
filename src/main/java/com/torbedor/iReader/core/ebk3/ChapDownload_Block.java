/*
 * Downloads one chapter and appends it into a given book file, reporting each outcome to a
 * DownloadListener instead of a manager. The constructor does all setup, including deleting any
 * old chapter file. setListener must be called before start, because start, onFinish and onError
 * all call the listener directly. On finish, the append runs on the application handler if the
 * book file exists. Otherwise the book header is first downloaded into the book path, and the same
 * append runs when that request completes. A failed append on a book file that BookFileChecker
 * accepts, with an error code other than 205, is sent as an OPEN_BOOK report.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.report.report.ReportField;

import app.velvalor.DownloadListener;
import app.check.BookFileChecker;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.report.ReportSender;

public class ChapDownload_Block extends Download {
    public int mBookID;
    public int mChapID;
    public HttpChannel mHeaderHttpChannel;
    public String mBookFileName;
    /**
     * Gets onSuccess or onFailure after each append attempt, and onFailure on any download error,
     * including a failed header request.
     */
    public app.velvalor.DownloadListener mListener;

    public ChapDownload_Block(String url, String bookFileName, String chapFileName, int bookID, int chapID) {
        // The URL is stored as given, without appendURLParam or a BookShelfRepo rewrite.
        super.init(url, chapFileName, 0, true);
        mBookID = bookID;
        mChapID = chapID;
        mBookFileName = bookFileName;
        // Any stale chapter file is deleted so the download starts from an empty target.
        FILE.delete(chapFileName);
    }

    public void setListener(app.velvalor.DownloadListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        mListener.onCancel();
        super.start();
    }

    private void headerDownload() {
        // The header for mBookID is written to the book file path itself, creating the file the
        // append needs.
        String url = URL.appendURLParam(URL.URL_HEADER_DOWNLOAD + mBookID);
        mHeaderHttpChannel = new HttpChannel();
        mHeaderHttpChannel.setTag(String.valueOf(mChapID));
        mHeaderHttpChannel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int type, Object obj) {
                if (type == PluginRely.HTTP_EVENT_ON_ERROR) {
                    // A header failure goes through onError, so the listener sees onFailure.
                    onError();
                } else if (type == 7) {
                    IreaderApplication.getInstance().getHandler().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ZLError error = new ZLError();
                                    // Once the header is in place, this is the same append,
                                    // listener call and report as in onFinish.
                                    boolean ret = core.appendChapFile(mBookFileName, mDownloadInfo.filePathName, mBookID, error);
                                    if (ret) {
                                        mListener.onSuccess();
                                    } else {
                                        mListener.onFailure();
                                    }
                                    if (BookFileChecker.isBookFile(mBookFileName) && !ret && error.code != 205) {
                                        // 上报
                                        ArrayMap<String, String> params = new ArrayMap<>();
                                        params.put("book_id", "" + mBookID);
                                        params.put("bookPath", mBookFileName);
                                        String chapPath = mDownloadInfo.filePathName;
                                        params.put("chapPath", FILE.isExist(chapPath + ".error") ? (chapPath + ".error") : chapPath);
                                        params.put("scene_reason_code", "" + error.code);
                                        params.put("error_msg", "on ChapDownload_Block.headerDownload::" + error.toString());
                                        params.put("scene_reason", "" + 5);
                                        ReportSender.send(ReportField.OPEN_BOOK, params);
                                    }
                                }
                            }
                    );
                }
            }
        });
        mHeaderHttpChannel.downloadFile(url, mBookFileName);
    }

    @Override
    public void onFinish() {
        // The append runs directly only when the book file already exists; otherwise the header is
        // fetched first.
        if (FILE.isExist(mBookFileName)) {
            IreaderApplication.getInstance().getHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            ZLError error = new ZLError();
                            boolean ret = core.appendChapFile(mBookFileName, mDownloadInfo.filePathName, mBookID, error);
                            // The listener hears the result before any report is sent.
                            if (ret) {
                                mListener.onSuccess();
                            } else {
                                mListener.onFailure();
                            }
                            // For example, error code 205 calls onFailure but sends no report,
                            // while any other code on a book file that BookFileChecker accepts
                            // does.
                            if (BookFileChecker.isBookFile(mBookFileName) && !ret && error.code != 205) {
                                // 上报
                                ArrayMap<String, String> params = new ArrayMap<>();
                                params.put("book_id", "" + mBookID);
                                params.put("bookPath", mBookFileName);
                                String chapPath = mDownloadInfo.filePathName;
                                // The report names the chapter's .error copy when one exists,
                                // otherwise the chapter file.
                                params.put("chapPath", FILE.isExist(chapPath + ".error") ? (chapPath + ".error") : chapPath);
                                params.put("scene_reason_code", "" + error.code);
                                params.put("error_msg", "on ChapDownload_Block.onFinish::" + error.toString());
                                params.put("scene_reason", "" + 5);
                                ReportSender.send(ReportField.OPEN_BOOK, params);
                            }
                        }
                    }
            );
        } else {
            headerDownload();
        }
    }

    @Override
    public void onError() {
        // Not posted to the handler, so the listener runs on whichever thread calls onError.
        mListener.onFailure();
    }

}
