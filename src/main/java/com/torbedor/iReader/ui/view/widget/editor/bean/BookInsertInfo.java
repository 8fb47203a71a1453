package com.torbedor.iReader.ui.view.widget.editor.bean;

/**
 * A book inserted into a comment.
 */
public class BookInsertInfo {

    public String bookId;
    public String bookName;
    public String author;
    public String picUrl;
}
