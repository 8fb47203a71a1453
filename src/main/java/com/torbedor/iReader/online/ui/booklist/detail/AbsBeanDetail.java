/*
 * Serializable holder for one book's id, name and author strings.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

public class AbsBeanDetail implements Serializable{
    public String mBookId;//书籍id
    public String mBookName;//书籍名称
    public String mAuthor;//作者
}
