package com.torbedor.iReader.voice.entity;

import java.io.Serializable;

/**
 * The server's answer to playing a chapter that may cost: its status (3: to be bought), where to
 * get it when it is the user's, and where to buy it.
 */
public class ClubFeeBean implements Serializable {
    public int mStatus;
    public DownloadInfo mDownloadInfo;
    public OrderInfo mOrderInfo;
    /**
     * "Y" when a free part of the chapter may be played.
     */
    public String isPreview;
    public String preAudioUrl;
    public int preAudioDuration;
    public int audioDuration;

    public static class DownloadInfo implements Serializable {
        public String mDownloadUrl;
        public String mToken;
        public String mType;
        public int isHighQuality;
        public String mVipCode;
        public int mDrmStatus;
    }

    public static class OrderInfo implements Serializable {
        public String mUrl;
    }
}
