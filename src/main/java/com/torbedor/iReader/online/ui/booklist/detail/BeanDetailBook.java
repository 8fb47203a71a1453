/*
 * Holds one book's detail fields. Its string flags are read through helpers: canAddToShelf needs
 * exactly "true", while isISBN accepts any case.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

public class BeanDetailBook extends AbsBeanDetail {

    public String mBookIntruduce;
    public String mBookCoverUrl;
    public String mReferee;
    public String mIsISBN = "false";
    public String mCanAddShelf = "true";  // 默认可以添加到书架
    public int mLikeNumber;
    public boolean mIsExpanded = false;
    public TempInfo temp = new TempInfo();

    public class TempInfo {

        public String text;
        public boolean flag;

    }

    public boolean canAddToShelf() {
        return ("true".equals(mCanAddShelf));
    }

    /**
     * Prefixes the inherited mBookId, so an id of 123 gives ISBN:123.
     */
    public String getISBNId() {
        return "ISBN:" + mBookId;
    }

    public boolean isISBN() {
        return "true".equalsIgnoreCase(mIsISBN);
    }

}
