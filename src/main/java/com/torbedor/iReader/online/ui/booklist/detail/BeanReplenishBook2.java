/*
 * Holds one supplementary book entry; its URL, source and id strings start empty and its comment
 * item is created up front.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import booklist.comment.CommentItem;

public class BeanReplenishBook2 extends AbsBeanDetail {

    public String mCoverUrl = "";
    public String mFrom = "";
    public String mId = "";
    public CommentItem mBeanComment = new CommentItem();
    public String mCommentId;
    public String mNickName;
    public int mLikeNumber;

}
