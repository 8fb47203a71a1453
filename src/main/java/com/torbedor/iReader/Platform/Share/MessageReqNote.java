package com.torbedor.iReader.Platform.Share;

/**
 * A reading note. mContent is the marked passage and mSummary the reader's remark. Sent with
 * ShareEnum.NOTE it opens the note card (mShareType picks the card); the card then shares itself
 * as the image at mImageURL.
 */
public class MessageReqNote extends MessageReqImage {
    public UIShareCard.ShareContentType mShareType;
    public String mBookName;
    public String mAuthor;
    public String mBookId;
    public String mChapterId;
    public String mBookUrl;
    /** local cover path */
    public String mIconPath;
    /** 2 is a public note, which the server checks before it may be shared */
    public int mNoteType;

    public MessageReqNote(String title, String content, String summary, String pos, String msgType,
                          String imageURL) {
        super(title, content, summary, pos, msgType, imageURL);
    }
}
