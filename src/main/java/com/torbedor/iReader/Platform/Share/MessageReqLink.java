package com.torbedor.iReader.Platform.Share;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.VolleyLoader;

import app.util2.StringUtils;

/**
 * A web page share: the link and, when known, an image (local path or URL) for its thumbnail.
 */
public class MessageReqLink extends MessageReq {
    public String mLinkURL;
    public String mImageURL;

    public MessageReqLink(String title, String content, String summary, String pos, String msgType,
                          String linkURL, String imageURL) {
        super(title, content, summary, pos, msgType);
        mLinkURL = linkURL;
        mImageURL = imageURL;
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
