package com.torbedor.iReader.voice.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * What the user got for a chapter of an audio book: the audio address and the token to play
 * it, kept so the chapter plays again without asking the server.
 */
public class AlbumAssetBean implements Serializable {
    public int mAlbumId;
    public int mAudioId;
    public int mType;
    public String mUrl;
    public String mToken;
    public String mTokenType;
    public int mQuality;
    public int mStatus;
    public String mVipCode;
    public int mDrmStatus;

    /**
     * A chapter can only be played with its address and its token.
     */
    public boolean isValid() {
        return mAlbumId > 0 && mAudioId > 0 && !TextUtils.isEmpty(mUrl) && !TextUtils.isEmpty(mToken);
    }
}
