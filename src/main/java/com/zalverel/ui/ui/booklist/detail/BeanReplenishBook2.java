/*
 * Supplementary entry with an int like count, a nickname, source and id strings that default to
 * empty, and a CommentInfo created up front.
 */
package com.zalverel.ui.ui.booklist.detail;

import comment.CommentInfo;

public class BeanReplenishBook2 extends AbsBeanDetail {

    public String mCommentId;
    public String mCoverUrl = "";

    public int mLikeNumber;// 赞数
    public String mNickName;// 别名

    public String mFrom = "";
    public String mId = "";

    public CommentInfo mBeanComment = new CommentInfo();

}
