/*
 * Supplementary-page book entry; the like count is kept as text and the cover URL defaults to an
 * empty string.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

public class BeanReplenishBook extends AbsBeanDetail {// 补充页里的书籍

    public String mCommentId;
    public String mCoverUrl = "";

    public String mLikeNumber;// 赞数
    public String mNickName;// 别名

}
