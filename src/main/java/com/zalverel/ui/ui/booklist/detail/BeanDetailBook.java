/*
 * Book entry of a book list, with cover, description, recommender, like count and an expand flag;
 * its string flags are read through the helper methods.
 */
package com.zalverel.ui.ui.booklist.detail;

public class BeanDetailBook extends AbsBeanDetail {
    public String mBookCoverUrl;
    public String mBookIntruduce;// 书籍描述信息
    public String mReferee;// 推荐人
    public String mIsISBN = "false";// 是否ISBN
    public String mCanAddShelf = "true";

    public int mLikeNumber;// 点赞数

    public boolean mIsExpanded = false;// 默认不展开

    public String getISBNId() {
        // E.g. id 42 gives "ISBN:42".
        return "ISBN:" + mBookId;
    }

    public boolean isISBN() {
        // Ignores case, while canAddToShelf needs exactly "true".
        return "true".equalsIgnoreCase(mIsISBN);
    }

    public boolean canAddToShelf() {
        return "true".equals(mCanAddShelf);
    }

    // 临时变量
    public TempState temp = new TempState();

    public class TempState {

        public boolean flag;
        public String text;
    }
}
