package com.torbedor.iReader.cartoon.download;

import android.graphics.Bitmap;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

/**
 * The outcome of one comic download, sent with the 9100xx messages: a whole chapter (paint) of the
 * batch download with its download info, or a single page with its bitmap and, on a DRM failure,
 * the error code, message and status.
 */
public class CartoonDownloadResult {
    public String mCartoonId;
    public int mPaintId;
    public int mPageId;
    public DOWNLOAD_INFO mDOWNLOAD_INFO;
    public Bitmap mBitmap;
    public int mCode;
    public String mErrorStr;
    public int mStatus;

    public CartoonDownloadResult(String cartoonId, int paintId, DOWNLOAD_INFO info) {
        mCartoonId = cartoonId;
        mPaintId = paintId;
        mDOWNLOAD_INFO = info;
    }

    public CartoonDownloadResult(String cartoonId, int paintId, int pageId) {
        mCartoonId = cartoonId;
        mPaintId = paintId;
        mPageId = pageId;
    }
}
