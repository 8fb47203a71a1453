package com.torbedor.iReader.chapserialbook;

/**
 * Answer to a web page that asked to add a book to the shelf (sent to it as JSON): the book and
 * result 0 when the book is on the shelf, 1 when not.
 */
public class AddShelfCallBackBean {

    private int bookId;
    private int result;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
