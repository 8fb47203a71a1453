package com.torbedor.iReader.voice.entity;

import android.os.Bundle;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

/**
 * A chapter of an audio book (or of a book read aloud): what to play, where it stopped and how
 * it is paid.
 */
public class ChapterBean extends DownloadData<ChapterBean> implements Serializable {

    public int mBookId;
    public String mBookName;
    public int mChapterId;
    public String mChapterName;
    /**
     * The kind of book (26 audio book, 27 club audio...).
     */
    public int mType;
    /**
     * Length in seconds.
     */
    public int mDuration;
    /**
     * Where playing stopped, in milliseconds.
     */
    public int mPosition;
    /**
     * Where to start, as part of the length from 0 to 1; below 0 for where it stopped.
     */
    public float percent;
    /**
     * Seconds to move by when playing starts, below 0 for none.
     */
    public int seekBy = -1;
    public String mMediaUrl;
    public String mFilePath;
    public String mToken;
    public int mQuality;
    public String mSize;
    /**
     * 1 when the chapter is free.
     */
    public int isFree;
    public boolean isBuy;
    /**
     * Only a free part (preAudioUrl, preAudioDuration seconds) may be played.
     */
    public boolean isPreview;
    public String preAudioUrl;
    public int preAudioDuration;
    public boolean playFree;
    public boolean checkNet;
    public int listenType;
    /**
     * When the chapter has to be bought, the guide to buying it is played.
     */
    public boolean needPlayFeeGuide;
    /**
     * Null until the download of the chapter is known.
     */
    public DownloadStatus mStatus;
    /**
     * The server allowed the chapter in the batch download.
     */
    public boolean canDownload;

    public Bundle bean2Bundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("bookId", mBookId);
        bundle.putString("bookName", mBookName);
        bundle.putInt("chapterId", mChapterId);
        bundle.putString("chapterName", mChapterName);
        bundle.putInt("type", mType);
        bundle.putInt("duration", mDuration);
        bundle.putInt("position", mPosition);
        bundle.putFloat("percent", percent);
        bundle.putString("mediaUrl", mMediaUrl);
        bundle.putString("filePath", mFilePath);
        bundle.putInt("quality", mQuality);
        bundle.putInt("isFree", isFree);
        bundle.putBoolean("isBuy", isBuy);
        bundle.putBoolean("isPreview", isPreview);
        bundle.putInt("listenType", listenType);
        return bundle;
    }

    @Override
    public boolean checkEquals(ChapterBean value) {
        return value != null && value.mBookId == mBookId && value.mChapterId == mChapterId;
    }

    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        return String.valueOf(mBookId).equals(bookId) && chapterId == mChapterId;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public String getBookId() {
        return String.valueOf(mBookId);
    }

    @Override
    public String getBookName() {
        return mBookName;
    }

    @Override
    public int getChapterId() {
        return mChapterId;
    }

    @Override
    public String getChapterName() {
        return mChapterName;
    }

    @Override
    public String getFileSize() {
        return mSize == null ? "" : mSize;
    }

    @Override
    public boolean isAsset() {
        return isFree == 1 || isBuy;
    }

    @Override
    public void setAsset(boolean asset) {
        isBuy = asset;
    }

    @Override
    public boolean isDownloaded() {
        return mStatus == DownloadStatus.FINISH;
    }

    @Override
    public void setDownloaded() {
        mStatus = DownloadStatus.FINISH;
    }

    @Override
    public void setNeedsDownload() {
        mStatus = null;
    }
}
