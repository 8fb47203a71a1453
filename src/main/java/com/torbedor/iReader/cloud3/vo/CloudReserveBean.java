package com.torbedor.iReader.cloud3.vo;

import java.util.List;

import app.cloud.model.BaseBook;

/**
 * The books the user reserved (paper books by ISBN): a tip to show above the list and the books.
 */
public class CloudReserveBean {

    public String mTipMessage;
    public List<BookItem> mBookList;

    /**
     * One reserved book: where it is read and bought, and whether it is on the shelf already.
     */
    public static class BookItem extends BaseBook {
        public String id;
        public String name;
        public String author;
        public String picUrl;
        public String createTime;
        public String isbn;
        public String bookUrl;
        public String buyUrl;
        /**
         * The text at the bottom of the card.
         */
        public String bottom;
        public boolean isShelf;

        @Override
        public String getBookName() {
            return name;
        }

        @Override
        public String getBookId() {
            return id;
        }
    }
}
