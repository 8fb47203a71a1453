package com.torbedor.iReader.batch.model;

/**
 * A downloaded album of the audio club as older versions kept it; read to move it.
 */
public class ClubAlbumItem {
    public int mAlbumId;
    public String mAlbumName;
    public int mAudioMaxCount;
    public String mPicUrl;
    public String mCoverPic;
    public String mPlayer;
    public int count;
    public long storageSpace;
}
