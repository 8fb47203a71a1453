package com.torbedor.iReader.voice.entity;

/**
 * A chapter of an audio book as the older versions listed it.
 */
public class MediaChapterItem {
    public int mChapterId;
    public String mChapterName;
    public boolean mIsFree;
    public long mSize;
    /**
     * Length as "mm:ss" or in seconds.
     */
    public String mDuration;

    /**
     * The length in seconds.
     */
    public int getDuration() {
        if (mDuration == null || mDuration.length() == 0) {
            return 0;
        }
        try {
            int seconds = 0;
            for (String part : mDuration.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
