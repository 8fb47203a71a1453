package com.torbedor.iReader.batch.model;

import android.text.TextUtils;

/**
 * A downloaded audio album in the download lists (type 26 audio book, 27 club album).
 */
public class VoiceAlbumInfo extends DownloadData<VoiceAlbumInfo> {
    public int mVoiceAlbumId;
    public String mAlbumName;
    public String mAlbumType;
    public String mAuthor;
    public String mPlayer;
    public String mPicUrl;
    public String mCoverPic;
    public String mTotalPrograms;
    /**
     * Programmes downloaded, and the bytes they take.
     */
    public int count;
    public long storageSpace;
    public long timeStamp;

    /**
     * The author and the reader of an audio book, as one line.
     */
    public String getTingAuthor() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(mAuthor)) {
            sb.append(mAuthor);
        }
        if (!TextUtils.isEmpty(mPlayer)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(mPlayer);
        }
        return sb.toString();
    }

    /**
     * Who speaks in a club album.
     */
    public String getAlbumSpeakerDesc() {
        return TextUtils.isEmpty(mPlayer) ? "" : mPlayer;
    }

    @Override
    public boolean checkEquals(VoiceAlbumInfo value) {
        return value != null && value.mVoiceAlbumId == mVoiceAlbumId;
    }

    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        return String.valueOf(mVoiceAlbumId).equals(bookId);
    }

    @Override
    public int getType() {
        if (TextUtils.isEmpty(mAlbumType)) {
            return 0;
        }
        try {
            return Integer.parseInt(mAlbumType);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getBookId() {
        return String.valueOf(mVoiceAlbumId);
    }

    @Override
    public String getBookName() {
        return mAlbumName;
    }

    @Override
    public int getChapterId() {
        return 0;
    }

    @Override
    public String getChapterName() {
        return mAlbumName;
    }
}
