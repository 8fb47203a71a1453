package com.torbedor.iReader.batch.model;

/**
 * A programme of an audio club album as older versions kept it.
 */
public class ClubAudioItem {
    public int mAudioId;
    public String mAudioName;
    /**
     * Seconds.
     */
    public int mDuration;
    public boolean mIsFree;
    public long mSize;
}
