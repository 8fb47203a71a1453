/*
 * Serializable record of a book list's own data: id, name, description, two string flags and two
 * integer totals, with a getter for the book total.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

public class BeanUpdate implements Serializable {
    public static final long serialVersionUID = 8440157263304885216L;
    public String mId;
    public String mName;
    public int mTotalBookCount;// 总计书籍数量
    public String mIsPublic;
    public String mCanAdd;
    public int mTotalRepNum;
    public String mDescription;


    public int getTotalBookCount() {
        return mTotalBookCount;
    }
}
