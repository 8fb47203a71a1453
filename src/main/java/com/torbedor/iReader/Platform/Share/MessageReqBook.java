package com.torbedor.iReader.Platform.Share;

import com.torbedor.iReader.tools.FILE;

import app.util2.StringUtils;

/**
 * A book share. mImageURL is the cover (a local path where the shelf has one), mImageURLTmp the
 * cover's address on the server, and mFilePath the book file, which WeChat can take as a file.
 */
public class MessageReqBook extends MessageReqLink {
    public int mBookId;
    public String mFilePath;
    public String mImageURLTmp;

    public MessageReqBook(String title, String content, String summary, String pos, String msgType,
                          int bookId, String linkURL, String imageURL) {
        super(title, content, summary, pos, msgType, linkURL, imageURL);
        mBookId = bookId;
    }

    public boolean hasFile() {
        return !StringUtils.isNullString(mFilePath) && FILE.isExist(mFilePath);
    }

    public boolean hasImage() {
        return !StringUtils.isNullString(mImageURL);
    }

    public boolean isLocal() {
        return hasImage() && !mImageURL.toLowerCase().startsWith("http");
    }
}
