package com.torbedor.iReader.Platform.Share;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.VolleyLoader;

import app.util2.StringUtils;

/**
 * An image share. mImageURL is a local file or an http address; mLinkUrl the page the image
 * stands for, if any.
 */
public class MessageReqImage extends MessageReq {
    public String mImageURL;
    public String mLinkUrl;

    public MessageReqImage(String title, String content, String summary, String pos, String msgType,
                           String imageURL) {
        this(title, content, summary, pos, msgType, imageURL, "");
    }

    public MessageReqImage(String title, String content, String summary, String pos, String msgType,
                           String imageURL, String linkUrl) {
        super(title, content, summary, pos, msgType);
        mImageURL = imageURL;
        mLinkUrl = linkUrl;
    }

    public boolean isNet() {
        return !StringUtils.isNullString(mImageURL) && mImageURL.toLowerCase().startsWith("http");
    }

    public boolean isLocal() {
        return !StringUtils.isNullString(mImageURL) && !isNet();
    }

    /**
     * The image as far as the image cache has it, or null.
     */
    public Bitmap getImage() {
        if (StringUtils.isNullString(mImageURL)) {
            return null;
        }
        return VolleyLoader.getInstance().get(mImageURL, 0, 0);
    }
}
