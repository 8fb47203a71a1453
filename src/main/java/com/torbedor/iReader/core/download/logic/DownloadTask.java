/*
 * Describes one chapter's media download and turns the Download base class's lifecycle hooks into
 * DownloadCallback calls. The constructor picks an AlbumLoader from the type and book id and
 * derives the token and media file paths from it. start then supplies the URL and callback and
 * begins the transfer. Status codes written to the download info are mirrored into a
 * DownloadStatus value, and progress is reported each time more than 100 KB has arrived.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.voice.down.DownloadStatus;

import app.voice.download.AlbumLoader;
import app.voice.download.AlbumLoaderFactory;
import app.voice.download.DownloadCallback;

import java.io.Serializable;

/**
 * 批量下载任务.
 */
public class DownloadTask extends Download implements Serializable {

    public int mBookId;
    public String mBookName;
    public int mChapterId;
    public String mChapterName;

    public String mMediaUrl;
    public String mMediaFilePath;
    public String mMediaToken;
    public String mTokenFilePath;
    public boolean isBatchTask = true;
    public AlbumLoader mProcessor;

    public DownloadStatus mStatus;
    public int mProgress;
    public int type;

    public int mFileCurrentSize = 0;
    public long mFileSize;
    public DownloadTask(int bookId, String bookName, int chapterId, String chapterName, int type) {
        mBookId = bookId;
        mBookName = bookName;
        mChapterId = chapterId;
        mChapterName = chapterName;
        this.type = type;
        // Both local files are located through the loader's store paths, keyed by the book id as
        // text and the chapter id.
        mProcessor = AlbumLoaderFactory.create(type, bookId);
        mTokenFilePath = mProcessor.getStorePaths().getTokenFilePath(String.valueOf(bookId), chapterId);
        mMediaFilePath = mProcessor.getStorePaths().getMediaFilePath(String.valueOf(bookId), chapterId);
        // The URL passed here is empty; start replaces it with mMediaUrl, so mMediaUrl must be set
        // before start is called.
        init("", mMediaFilePath, 0, true, true);

    }

    public AlbumLoader getProcessor() {
        return mProcessor;
    }

    public int getStatus() {
        if (mDownloadInfo != null) {
            return mDownloadInfo.downloadStatus;
        } else
            return -1;
    }


    public void setStatus(int status) {
        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = status;
        }

        // Codes other than -2, -1, 1, 2, 3, 4 and 8 still update the download info but leave
        // mStatus unchanged; for example, 3 maps to WAIT.
        switch (status){
            case -2:
                mStatus = DownloadStatus.DEFAULT;
                break;
            case 4:
                mStatus = DownloadStatus.FINISH;
                break;
            case 8:
                mStatus = DownloadStatus.LOADING_FEE;
                break;
            case 1:
                mStatus = DownloadStatus.RUN;
                break;
            case -1:
                mStatus = DownloadStatus.ERROR;
                break;
            case 2:
                mStatus = DownloadStatus.STOP;
                break;
            case 3:
                mStatus = DownloadStatus.WAIT;
                break;
        }
    }

    public DownloadCallback mCallback;
    /**
     * The callback is stored before the base start so the hooks below can forward events. Without
     * a callback, each hook returns after the base handling.
     */
    public void start(DownloadCallback callback) {
        mCallback = callback;
        mDownloadInfo.mDownloadURL = mMediaUrl;
        super.start();
    }


    @Override
    public void onError() {
        super.onError();
        if (mCallback == null) {
            return;
        }

        mCallback.onTaskFailed(mBookId, mChapterId,type, new Exception("文件下载异常"));
    }

    @Override
    public void onFileTotalSize() {
        super.onFileTotalSize();
        if (mCallback == null) {
            return;
        }

        mCallback.onTaskAdded(this);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (mCallback == null) {
            return;
        }

        mCallback.onTaskStopped(this);
    }

    @Override
    public void onRecv() {
        super.onRecv();
        if (mCallback == null || mDownloadInfo == null) {
            return;
        }

        // 每接收超过 100KB 通知一次进度
        if (mDownloadInfo.fileCurrSize - mFileCurrentSize > (100 * 1024)) {
            mFileCurrentSize = mDownloadInfo.fileCurrSize;
            mCallback.onTaskCompleted(this);
        }
    }

}
