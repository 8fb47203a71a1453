package com.torbedor.iReader.batch.model;

import java.io.Serializable;

/**
 * A chapter (or book) in the download lists: its download state and whether the user ticked it
 * (mCheckStatus 0 not ticked, 1 ticked, 2 can't be ticked).
 */
public abstract class DownloadData<T> implements Serializable {

    public static final int CHECK_NONE = 0;
    public static final int CHECK_CHECKED = 1;
    public static final int CHECK_DISABLED = 2;

    /**
     * As DOWNLOAD_INFO.downloadStatus: 4 is downloaded.
     */
    public int downloadStatus;
    public int mCheckStatus;

    public int getCheckedStatus() {
        return mCheckStatus;
    }

    public void setCheckStatus(int status) {
        mCheckStatus = status;
    }

    public abstract boolean checkEquals(T value);

    public abstract boolean checkEquals(String bookId, int chapterId);

    public boolean checkEquals(int bookId, int chapterId) {
        return checkEquals(String.valueOf(bookId), chapterId);
    }

    public abstract int getType();

    public abstract String getBookId();

    public abstract String getBookName();

    public abstract int getChapterId();

    public abstract String getChapterName();

    /**
     * The size to show, "" when unknown.
     */
    public String getFileSize() {
        return "";
    }

    /**
     * Whether the user owns it (bought or free).
     */
    public boolean isAsset() {
        return false;
    }

    public void setAsset(boolean asset) {
    }

    public boolean isDownloaded() {
        return downloadStatus == 4;
    }

    public void setDownloaded() {
        downloadStatus = 4;
    }

    public void setNeedsDownload() {
        downloadStatus = 0;
    }
}
